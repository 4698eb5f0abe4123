package cn.renvelia.soulmirror.local

/**
 * Node-mode page shim. Sets `SM_API_BASE` to the Node origin, then monkey-patches `fetch`,
 * `XMLHttpRequest`, `WebSocket` and `EventSource` so every same-origin `/api/...` URL is rewritten
 * to that host ([LOCAL_PATHS] go to the local base instead). Any other same-origin URL is left
 * untouched. Service-worker registration is rejected in Node mode.
 *
 * Auth: requests not bound for the local base carry the session in the `X-SoulMirror-Session`
 * header (snapshotted from `bridge.centerSession()`) plus the device id in `X-SoulMirror-Device`;
 * `credentials` are stripped. A fresh `session` from a [SESSION_PATHS] response is stored via
 * `bridge.setCenterSession()`, and `/api/auth/logout` clears it.
 *
 * On a failed request (not bound for the local base) it pings `bridge.centerUnreachable()`.
 * `SM_STREAM="ws"` is set so the panel streams over WebSocket.
 */
object NodeShim {

    /** Device token header. */
    const val DEVICE_HEADER = "X-SoulMirror-Device"

    /** Session header. */
    const val SESSION_HEADER = "X-SoulMirror-Session"

    /** API paths sent to the local base rather than the center base, when a local base is set. */
    val LOCAL_PATHS = listOf(
        "/api/auth/biometric/device-token/login",
        "/api/account/join/start", "/api/account/join/status", "/api/account/join/cancel",
    )

    /** Routes whose JSON success body carries a fresh `session` token: the password login and the
     *  device-token login. */
    val SESSION_PATHS = listOf("/api/auth/login", "/api/auth/biometric/device-token/login")

    /**
     * `s` as a double-quoted JS string literal meant to sit inside an HTML `<script>`.
     * `"` and `\` are backslash-escaped; `<`, line breaks, `U+2028`/`U+2029` and other control
     * characters get their own replacements.
     */
    fun jsString(s: String): String {
        val sb = StringBuilder("\"")
        for (ch in s) when (ch) {
            '\\' -> sb.append("\\\\")
            '"' -> sb.append("\\\"")
            '<' -> sb.append("\\u003c") // keeps `</script>` from forming
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\u2028' -> sb.append("\\u2028") // JS line terminators
            '\u2029' -> sb.append("\\u2029")
            else -> if (ch.code < 0x20) sb.append("\\u%04x".format(ch.code)) else sb.append(ch)
        }
        return sb.append('"').toString()
    }

    /** The whole block wrapped in `<script>…</script>`. */
    fun scriptTag(apiBase: String, localBase: String = ""): String =
        "<script>${script(apiBase, localBase)}</script>"

    /** JS string-array literal from paths. */
    private fun jsArray(xs: List<String>) = xs.joinToString(",", "[", "]") { jsString(it) }

    /** The IIFE source. [apiBase] is the Node API origin; [localBase] is the origin for
     *  [LOCAL_PATHS] (empty = none). */
    fun script(apiBase: String, localBase: String = ""): String = """
(function(){
if(window.__smNodeShim)return;window.__smNodeShim=true;
var BASE=${jsString(apiBase.trimEnd('/'))},LOCAL=${jsString(localBase.trimEnd('/'))},LP=${jsArray(LOCAL_PATHS)},SP=${jsArray(SESSION_PATHS)},HDR=${jsString(SESSION_HEADER)},DEVHDR=${jsString(DEVICE_HEADER)},B=window.SoulMirrorLocal;
window.SM_API_BASE=BASE;window.SM_STREAM="ws";
function base(){try{var c=B&&B.centerBase&&B.centerBase();if(c)return String(c)}catch(e){}return BASE}
function dev(){try{return(B&&B.deviceId&&B.deviceId())||""}catch(e){return""}}
function bad(){try{B&&B.centerUnreachable&&B.centerUnreachable()}catch(e){}}
function sess(){try{return(B&&B.centerSession&&B.centerSession())||""}catch(e){return""}}
function setSess(t){try{B&&B.setCenterSession&&B.setCenterSession(String(t||""))}catch(e){}}
function map(u){try{var x=new URL(String(u),location.href);
if(x.host===location.host&&x.pathname.indexOf("/api/")===0){var b=new URL(LOCAL&&LP.indexOf(x.pathname)>=0?LOCAL:base());
var p=(x.protocol==="ws:"||x.protocol==="wss:")?(b.protocol==="https:"?"wss:":"ws:"):b.protocol;
return p+"//"+b.host+x.pathname+x.search+x.hash;}}catch(e){}return null}
function toLocal(t){return !!LOCAL&&String(t).indexOf(LOCAL+"/")===0}
function after(u,r){try{var p=new URL(u).pathname;
if(SP.indexOf(p)>=0&&r.ok){r.clone().json().then(function(j){if(j&&j.session)setSess(j.session)}).catch(function(){})}
else if(p==="/api/auth/logout"){setSess("")}}catch(e){}return r}
var F=window.fetch;
if(F){window.fetch=function(input,init){
var isReq=(typeof Request!=="undefined")&&(input instanceof Request);
var t=map(isReq?input.url:input);if(!t)return F.apply(this,arguments);
var o=Object.assign({},init||{});
var h=new Headers(o.headers||(isReq?input.headers:undefined)||{});
var s=sess();if(s&&!toLocal(t))h.set(HDR,s);var dv=dev();if(dv&&!toLocal(t))h.set(DEVHDR,dv);
o.headers=h;o.credentials="omit";o.mode="cors";
function go(){return F.call(window,t,o).then(function(r){return after(t,r)},function(e){if(!toLocal(t))bad();throw e})}
if(isReq){if(!o.method)o.method=input.method;
if(o.body===undefined&&input.method!=="GET"&&input.method!=="HEAD"){return input.clone().arrayBuffer().then(function(b){o.body=b;return go()})}}
return go()}}
var X=window.XMLHttpRequest&&XMLHttpRequest.prototype;
if(X){var xo=X.open,xs=X.send;
X.open=function(m,u){var t=map(u);this.__smT=t;if(t){arguments[1]=t;this.withCredentials=false}return xo.apply(this,arguments)};
X.send=function(){if(this.__smT&&!toLocal(this.__smT)){var s=sess();if(s){try{this.setRequestHeader(HDR,s)}catch(e){}}var dv=dev();if(dv){try{this.setRequestHeader(DEVHDR,dv)}catch(e){}}try{this.addEventListener("error",bad)}catch(e){}}return xs.apply(this,arguments)}}
var W=window.WebSocket;
if(W){var NW=function(u,p){var m=map(u),t=m||u,ws=p===undefined?new W(t):new W(t,p);if(m&&!toLocal(m)){try{ws.addEventListener("error",bad)}catch(e){}}return ws};
NW.prototype=W.prototype;NW.CONNECTING=0;NW.OPEN=1;NW.CLOSING=2;NW.CLOSED=3;window.WebSocket=NW}
var E=window.EventSource;
if(E){var NE=function(u,c){var m=map(u),es=new E(m||u,c);if(m){try{es.addEventListener("error",bad)}catch(e){}}return es};NE.prototype=E.prototype;window.EventSource=NE}
try{if(navigator.serviceWorker){navigator.serviceWorker.register=function(){return Promise.reject(new Error("node mode"))}}}catch(e){}
})();
""".trim()
}
