package cn.renvelia.soulmirror.local

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cn.renvelia.soulmirror.local.databinding.ActivityMainBinding
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicReference

/**
 * 启动入口 + 面板：未装好（或运行时过期）转设置向导；否则确保常驻服务在跑，
 * 用 WebView 显示本机面板，并把原生能力经 `SoulMirrorLocal` 桥交给页面。
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val REQ_NOTIF = 1
        private const val REQ_LOCATION = 2
        private const val REQ_CAPTURE = 3

        /** 显示着面板的实例；onDestroy 时清掉。 */
        @Volatile private var live: MainActivity? = null

        /** 当前可见面板页的路由；界面不在前台时为 null。 */
        fun visibleRoute(): String? = live?.takeIf { it.resumed }?.let { PushFrame.routeOf(it.b.webview.url) }

        /** 告诉面板有分享在等。 */
        fun notifyShareIn() { live?.js("window.smShareIn&&smShareIn()") }
    }

    /** 节点模式：本机身份 + center 链路。 */
    private class Node(val deviceId: String, val link: CenterLink) {
        val base = LinkBaseProvider(link)
    }

    private lateinit var b: ActivityMainBinding
    private lateinit var panelUrl: String
    private lateinit var local: String
    private lateinit var downloads: PanelDownloads
    private val perms = PermissionChecker(this)
    @Volatile private var resumed = false
    @Volatile private var node: Node? = null

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val paths = AppPaths(this)
        // 没装好或内置运行时换了 → 设置向导
        if (!Prefs.setupDone(this) || !RuntimeInstaller(this, paths).isUpToDate()) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        DaemonService.start(this)
        // 长图分享要整页绘制：须在第一个 WebView 建出来之前打开
        WebView.enableSlowWholeDocumentDraw()
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        panelUrl = paths.spec.panelUrl
        local = panelUrl.trimEnd('/')
        downloads = PanelDownloads(this)
        live = this

        b.webview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        b.webview.addJavascriptInterface(Bridge(), "SoulMirrorLocal")
        b.webview.webViewClient = PanelClient()
        b.webview.setDownloadListener { url, ua, cd, mime, _ -> downloads.start(url, ua, cd, mime) }
        addMoreButton()

        // 节点判定与首屏都要拨本机 daemon：放后台线程，定了再加载
        Thread({
            startNode()
            val first = FirstRunGate.firstScreen(panelUrl, FirstRunGate.wizardFor(HealthProbe.fetchRaw("$local/api/onboarding")))
            runOnUiThread { if (!isDestroyed && !openFrom(intent)) b.webview.loadUrl(first) }
        }, "soulmirror-main-start").start()

        // 只问一次：通知权限（13+）与电池优化豁免
        if (Build.VERSION.SDK_INT >= 33 && !Prefs.notifAsked(this)) {
            Prefs.setNotifAsked(this)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
        }
        if (!Prefs.batteryAsked(this)) {
            Prefs.setBatteryAsked(this)
            openBatterySettings()
        }
    }

    /** 本机账号状态说是节点 → 建 center 链路并后台重判。 */
    private fun startNode() {
        val status = HealthProbe.fetchRaw("$local/api/account/status", 2500, mapOf("X-SoulMirror-CLI" to "android-app"))
        val d = NodeMode.decide(status, Prefs.centerOverride(this))
        if (!d.node) return
        val pinSince = AtomicReference("")
        val expect = AtomicReference(d.centerDevice)
        val link = CenterLink(
            d.candidates.first(),
            LinkCandidates(local, pinSince, this, expect),
            CenterCheck(expect, pinSince),
            CenterAddressLogger,
        )
        node = Node(d.deviceId, link)
        link.reprobe("start")
    }

    /** 通知点开：加载深链落点。 */
    private fun openFrom(i: Intent?): Boolean {
        if (i?.action != MessagePush.ACTION_OPEN) return false
        b.webview.loadUrl(PushFrame.panelTarget(panelUrl, i.getStringExtra("extra_deeplink").orEmpty()))
        MessagePush.onOpened(this, i)
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (::b.isInitialized) openFrom(intent)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // 截取页 onPause 会停掉进程里所有 WebView 的 JS 定时器：回来时恢复
        if (::b.isInitialized) { b.webview.resumeTimers(); chatSeen() }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (::b.isInitialized && b.webview.canGoBack()) b.webview.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        if (live === this) live = null
        if (::b.isInitialized) {
            downloads.unregister()
            runCatching { b.webview.destroy() }
        }
        super.onDestroy()
    }

    /** 权限已授予。 */
    fun hasPerm(name: String): Boolean = checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED

    /** 可见的是会话页 → 撤掉它的推送通知；否则只让汇总跟上通知栏。 */
    private fun chatSeen() {
        MessagePush.clearConversation(this, visibleRoute()?.takeIf { it.startsWith("/chat") })
    }

    private fun js(code: String) = runOnUiThread { b.webview.evaluateJavascript(code, null) }

    private fun addMoreButton() {
        val px = resources.displayMetrics.density
        val btn = ImageButton(this).apply {
            setImageResource(R.drawable.ic_more_vert)
            setBackgroundResource(R.drawable.bg_fab_menu)
            contentDescription = getString(R.string.menu_more)
            setOnClickListener { showMore(it) }
        }
        b.root.addView(btn, FrameLayout.LayoutParams((40 * px).toInt(), (40 * px).toInt(), Gravity.BOTTOM or Gravity.END)
            .apply { setMargins(0, 0, (16 * px).toInt(), (16 * px).toInt()) })
    }

    private fun showMore(anchor: View) = PopupMenu(this, anchor).apply {
        menu.add(0, R.string.menu_reload, 0, R.string.menu_reload)
        menu.add(0, R.string.menu_status, 1, R.string.menu_status)
        menu.add(0, R.string.menu_keepalive, 2, R.string.menu_keepalive)
        setOnMenuItemClickListener {
            when (it.itemId) {
                R.string.menu_reload -> b.webview.reload()
                R.string.menu_status -> startActivity(Intent(this@MainActivity, StatusActivity::class.java))
                else -> openBatterySettings()
            }
            true
        }
    }.show()

    /** 页面允许定位：先要前台定位权限，再为后台定位说明并引导。 */
    private fun askLocation() {
        val fg = LocationPolicy.foregroundPermissions()
        if (fg.any { !hasPerm(it) }) {
            requestPermissions(fg, REQ_LOCATION)
        } else if (LocationPolicy.BACKGROUND && Build.VERSION.SDK_INT >= 29 && !hasPerm(LocationPolicy.PERM_BACKGROUND)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.location_bg_title)
                .setMessage(R.string.location_bg_body)
                .setPositiveButton(R.string.location_bg_go) { _, _ ->
                    // 10 上可直接申请；11 起系统只认设置页里的“始终允许”
                    if (Build.VERSION.SDK_INT == 29) requestPermissions(arrayOf(LocationPolicy.PERM_BACKGROUND), REQ_LOCATION)
                    else startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                }
                .setNegativeButton(R.string.location_bg_later, null)
                .show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_LOCATION && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) askLocation()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_CAPTURE) return
        val v = data?.getStringExtra(CaptureActivity.RESULT_VALUE)
        js("window.smCaptureResult&&smCaptureResult(${v?.let { PushFrame.jsQuote(it) } ?: "null"})")
    }

    private inner class PanelClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            when (LinkPolicy.panelNav(url)) {
                LinkPolicy.PanelNav.LOAD_IN_PANEL -> return false
                LinkPolicy.PanelNav.OPEN_IN_APP_BROWSER -> InAppBrowserActivity.open(this@MainActivity, url)
                LinkPolicy.PanelNav.HAND_TO_SYSTEM ->
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
            }
            return true
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            ShareInbox.intercept(this@MainActivity, request) ?: nodeDocument(request)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            b.progress.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            b.progress.visibility = View.GONE
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            chatSeen()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.main_load_error_title)
                .setMessage(R.string.main_load_error_body)
                .setPositiveButton(R.string.main_load_error_retry) { _, _ -> view.reload() }
                .show()
        }
    }

    /** 节点模式下面板文档自取，垫片脚本放进 head 最前，页面的 API 调用就走 center。 */
    private fun nodeDocument(request: WebResourceRequest): WebResourceResponse? {
        val n = node ?: return null
        if (!request.isForMainFrame) return null
        val html = HealthProbe.fetchRaw(request.url.toString(), 5000, mapOf("Accept" to "text/html")) ?: return null
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)?.range?.last?.plus(1) ?: 0
        val out = html.substring(0, head) + NodeShim.scriptTag(n.base(), local) + html.substring(head)
        return WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(out.toByteArray()))
    }

    /** 面板的原生桥 `SoulMirrorLocal`；在 WebView 的桥线程上调用。 */
    inner class Bridge {
        @JavascriptInterface fun centerBase(): String = node?.base?.invoke().orEmpty()
        @JavascriptInterface fun deviceId(): String = node?.deviceId.orEmpty()
        @JavascriptInterface fun centerSession(): String = Prefs.centerSession(this@MainActivity)
        @JavascriptInterface fun setCenterSession(t: String) = Prefs.setCenterSession(this@MainActivity, t)
        @JavascriptInterface fun centerUnreachable() { node?.link?.reprobe("unreachable", 15_000L) }
        @JavascriptInterface fun hasPerm(name: String): Boolean = perms(name)
        @JavascriptInterface fun shareInPending(): Boolean = ShareInbox.hasPending(this@MainActivity)
        @JavascriptInterface fun shareInTake(): String = ShareInbox.take(this@MainActivity)
        @JavascriptInterface fun shareInDone(id: String) = ShareInbox.done(this@MainActivity, id)
        @JavascriptInterface fun setBubbleTouch(on: Boolean) { b.webview.bubbleTouch = on }

        @JavascriptInterface fun shareLongImage(title: String) = runOnUiThread {
            LongImageShare.share(this@MainActivity, b.webview, title) { ok, msg ->
                js("window.smLongImageDone&&smLongImageDone($ok,${PushFrame.jsQuote(msg)})")
            }
        }

        @JavascriptInterface fun capture(startUrl: String, prefix: String, script: String, title: String) = runOnUiThread {
            @Suppress("DEPRECATION")
            startActivityForResult(
                Intent(this@MainActivity, CaptureActivity::class.java)
                    .putExtra(CaptureActivity.EXTRA_START, startUrl)
                    .putExtra(CaptureActivity.EXTRA_PREFIX, prefix)
                    .putExtra(CaptureActivity.EXTRA_SCRIPT, script)
                    .putExtra(CaptureActivity.EXTRA_TITLE, title),
                REQ_CAPTURE,
            )
        }

        @JavascriptInterface fun setLocationAllowed(on: Boolean) {
            Prefs.setLocationAllowed(this@MainActivity, on)
            if (on) runOnUiThread { askLocation() }
        }
    }
}
