package cn.renvelia.soulmirror.local

import java.net.URI
import java.net.URLDecoder

/**
 * Pure, Android-free routing policy for the WebView.
 *
 * Two independent axes:
 *  - "Is this a panel/maintenance surface?" Only those open in the MAIN panel WebView;
 *    everything else goes to a separate in-app system browser.
 *    FAIL-CLOSED: bare/unparseable → NOT a panel.
 *  - "Is this navigation safe to follow in the in-app browser?" Unparseable, loopback,
 *    panel hosts and blocked schemes are blocked.
 */
object LinkPolicy {

    enum class PanelNav { LOAD_IN_PANEL, OPEN_IN_APP_BROWSER, HAND_TO_SYSTEM }
    enum class BrowserNav { LOAD, HAND_TO_SYSTEM, BLOCK }

    private val BLOCKED_SCHEMES = setOf("file", "content", "javascript", "data", "intent", "soulmirror")

    private fun parse(url: String): URI? = runCatching { URI(url.trim()) }.getOrNull()
    private fun isWeb(u: URI) = u.scheme.equals("http", true) || u.scheme.equals("https", true)

    fun isLoopbackHost(host: String?): Boolean {
        if (host == null) return false
        val h = host.lowercase().trim('[', ']')
        if (h == "localhost" || h == "::1" || h == "") return true
        val parts = h.split('.')
        return parts.size == 4 && parts[0] == "127" && parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }

    private fun port(u: URI) = if (u.port != -1) u.port else if (u.scheme.equals("https", true)) 443 else 80
    private fun sameOrigin(a: URI, b: URI) =
        a.scheme.equals(b.scheme, true) && a.host.equals(b.host, true) && port(a) == port(b)

    /** True iff this MAIN-frame URL is panel/maintenance (loads in the panel). Fail-closed. */
    fun isPanel(url: String, panelHosts: Collection<String> = emptyList(), trustedOrigins: Collection<String> = emptyList()): Boolean {
        val u = parse(url) ?: return false
        if (!isWeb(u)) return false
        val host = u.host
        if (host.isNullOrEmpty()) return false
        if (isLoopbackHost(u.host)) return true
        if (panelHosts.any { it.equals(u.host, true) }) return true
        return trustedOrigins.any { parse(it)?.host != null && sameOrigin(parse(it)!!, u) }
    }

    fun panelNav(url: String, panelHosts: Collection<String> = emptyList(), trustedOrigins: Collection<String> = emptyList()): PanelNav {
        val u = parse(url) ?: return PanelNav.HAND_TO_SYSTEM
        if (!isWeb(u)) return PanelNav.HAND_TO_SYSTEM
        return if (isPanel(url, panelHosts, trustedOrigins)) PanelNav.LOAD_IN_PANEL else PanelNav.OPEN_IN_APP_BROWSER
    }

    /** True iff an external http(s) link is safe to open inside the app browser (not file/js/intent, not loopback). */
    fun openableInApp(url: String): Boolean {
        val u = parse(url) ?: return false
        if (!isWeb(u)) return false
        val host = u.host
        if (host.isNullOrEmpty()) return false
        return !isLoopbackHost(u.host)
    }

    /**
     * @param mainFrame true for top-level navigation, false for subframes (iframes).
     */
    fun browserNav(url: String, panelHosts: Collection<String> = emptyList(), mainFrame: Boolean = true): BrowserNav {
        val u = parse(url) ?: return BrowserNav.BLOCK
        val scheme = u.scheme ?: return BrowserNav.BLOCK
        val s = scheme.lowercase()
        // Inert schemes never block, regardless of host/allow-list (restricts blocks to credential/app schemes).
        if (s != "http" && s != "https") return if (s == "about" || s == "blob" || (s == "data" && !mainFrame)) BrowserNav.LOAD else if (s in BLOCKED_SCHEMES) BrowserNav.BLOCK else BrowserNav.HAND_TO_SYSTEM
        // http/https: block empty, loopback and panel hosts.
        val host = u.host
        if (host.isNullOrEmpty() || isLoopbackHost(u.host)) return BrowserNav.BLOCK
        if (panelHosts.any { it.equals(u.host, true) }) return BrowserNav.BLOCK
        return BrowserNav.LOAD
    }

    /**
     * Extract the fallback URL from an Android intent: URL so intent-only
     * links can still load in the in-app browser. Returns null unless the fallback is
     * present and itself openableInApp (so no non-web scheme can be smuggled in).
     */
    fun intentFallbackUrl(url: String): String? {
        if (!url.startsWith("intent:", ignoreCase = true)) return null
        val match = Regex("[#;]S\\.browser_fallback_url=([^;]*)").find(url) ?: return null
        val fallback = runCatching {
            URLDecoder.decode(match.groupValues[1], "UTF-8")
        }.getOrNull() ?: return null
        return fallback.takeIf { openableInApp(it) }
    }
}
