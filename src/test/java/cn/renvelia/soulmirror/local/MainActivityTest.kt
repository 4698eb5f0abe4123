/*
 * Robolectric tests of MainActivity's gate and its WebView panel. installed() marks setup and the
 * one-time prompts as done, and writes the runtime files with the stamp RuntimeInstaller expects.
 * launch() builds the activity and polls the main looper until the WebView has loaded a URL.
 * serve() binds an HTTP server on the daemon port with a fixed body per path, for tests that need
 * onboarding or account answers. The tests then call the WebView client and the SoulMirrorLocal
 * bridge directly.
 */
package cn.renvelia.soulmirror.local

import android.content.Intent
import android.os.Looper
import cn.renvelia.soulmirror.local.host.SystemParts
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The host points nativeLibraryDir at the daemon; Robolectric leaves it null.
    private val ctx = RuntimeEnvironment.getApplication().apply { applicationInfo.nativeLibraryDir = "/nonexistent" }
    private val panel = "http://127.0.0.1:${DaemonLaunchSpec.PORT}"
    /**
     * Set only by tests that call serve(); it is stopped after each test.
     */
    private var server: HttpServer? = null

    @After
    fun stop() { server?.stop(0) }

    /** Stand-in daemon: each path answers its fixed body ("/" catches the rest). */
    private fun serve(vararg routes: Pair<String, String>) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", DaemonLaunchSpec.PORT), 0).apply {
            // The request is not read; each context replies 200 with its fixed body and an exact
            // length.
            for ((path, body) in routes) createContext(path) { ex ->
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes); ex.close()
            }
            start()
        }
    }

    /** Setup done and the runtime of this build in place; the one-time asks already made. */
    private fun installed() {
        val paths = AppPaths(ctx)
        Prefs.setSetupDone(ctx); Prefs.setNotifAsked(ctx); Prefs.setBatteryAsked(ctx)
        // These files only need to exist, so their parents are created first. The stamp is then
        // overwritten with its expected value.
        for (f in listOf(paths.runtimeStamp, paths.nodeBin, paths.dshBundleJson)) { f.parentFile!!.mkdirs(); f.writeText("{}") }
        paths.runtimeStamp.writeText(RuntimeInstaller(ctx, paths).expectedStamp())
    }

    /** Starts the panel and waits for its first page load. */
    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)): SelWebView {
        val web = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().findViewById<SelWebView>(R.id.webview)!!
        // Up to 400 rounds of idle plus a 25 ms sleep gives about 10 s before the test fails.
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(web).lastLoadedUrl != null) return web
            Thread.sleep(25)
        }
        throw AssertionError("no page loaded")
    }

    /**
     * A main-frame request made with a user gesture, the form passed to shouldOverrideUrlLoading
     * and shouldInterceptRequest.
     */
    private fun req(url: String) = SystemParts.mainFrameRequest(url, gesture = true)

    /**
     * The object registered as SoulMirrorLocal, cast so its methods can be called directly.
     */
    private fun bridge(web: SelWebView) = shadowOf(web).getJavascriptInterface("SoulMirrorLocal") as MainActivity.Bridge

    @Test
    fun gateSendsNewOrOutdatedInstallToSetupElseShowsPanel() {
        Prefs.setSetupDone(ctx)   // set up once, but this build's runtime is not installed
        // Without this build's runtime stamp, the activity finishes and starts SetupActivity.
        val outdated = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(outdated.isFinishing)
        assertEquals(SetupActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component?.className)
        installed()
        // Once installed, the panel starts DaemonService.
        launch()
        assertEquals(DaemonService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
    }

    @Test
    fun wizardStateOpensOnboarding() {
        // Onboarding exists and has not been dismissed, so the first page is onboarding.html.
        serve("/api/onboarding" to """{"exists":true,"dismissed":false,"all_done":false,"first_run_done":false}""")
        installed()
        assertEquals("$panel/onboarding.html", shadowOf(launch()).lastLoadedUrl)
    }

    @Test
    fun outsideLinkOpensInAppBrowser() {
        installed()
        val web = launch()
        val client = shadowOf(web).webViewClient
        // An outside link returns true and opens InAppBrowserActivity with that URL. A panel URL
        // returns false, so the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://example.com/a")))
        val open = shadowOf(ctx).nextStartedActivity
        assertEquals(InAppBrowserActivity::class.java.name, open.component?.className)
        assertEquals("https://example.com/a", open.getStringExtra(InAppBrowserActivity.EXTRA_URL))
        assertFalse(client.shouldOverrideUrlLoading(web, req("$panel/index.html")))
    }

    @Test
    fun notificationDeepLinkLoadsItsRoute() {
        installed()
        // The deep link is appended after index.html. visibleRoute reports the route without its
        // leading /#.
        val web = launch(Intent(ctx, MainActivity::class.java).setAction(MessagePush.ACTION_OPEN).putExtra("extra_deeplink", "/#/chat/7"))
        assertEquals("$panel/index.html#/chat/7", shadowOf(web).lastLoadedUrl)
        assertEquals("/chat/7", MainActivity.visibleRoute())
    }

    @Test
    fun nodeModeDocumentCarriesShim() {
        serve(
            "/api/account/status" to """{"role":"node","device":{"id":"dev-1"},"center":{"lan":"http://127.0.0.1:9/x","device":"c-1"}}""",
            "/" to "<html><head><title>P</title></head></html>",
        )
        installed()
        val web = launch()
        // Intercepting the panel root returns the page with the shim's script tag inserted right
        // after <head>.
        val doc = shadowOf(web).webViewClient.shouldInterceptRequest(web, req("$panel/"))!!.data.reader().readText()
        assertEquals("<html><head>" + NodeShim.scriptTag("http://127.0.0.1:9", panel) + "<title>P</title></head></html>", doc)
        // The bridge gives back the device id taken from the account status.
        assertEquals("dev-1", bridge(web).deviceId())
    }

    @Test
    fun shareInIsTakenThroughBridge() {
        installed()
        val web = launch()
        // accept stores the share, and notifyShareIn makes the page hook run on the main looper.
        // Taking the share then clears the pending flag.
        ShareInbox.accept(ctx, emptyList(), "hello")
        MainActivity.notifyShareIn()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.smShareIn&&smShareIn()", shadowOf(web).lastEvaluatedJavascript)
        assertTrue(bridge(web).shareInPending())
        assertTrue(bridge(web).shareInTake().contains("\"text\":\"hello\""))
        assertFalse(bridge(web).shareInPending())
    }
}
