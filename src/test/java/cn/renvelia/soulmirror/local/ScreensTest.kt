package cn.renvelia.soulmirror.local

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The in-app browser, the status screen and the log screen. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = Rig.app
    private var screen: ActivityController<*>? = null
    private var svc: ServiceController<DaemonService>? = null

    init { Rig.daemonIn(File("stubs/daemon")) }

    @After fun down() { screen?.destroy(); svc?.destroy() }

    private fun text(id: Int) = screen!!.get().let { (it as Activity).findViewById<TextView>(id)!!.text.toString() }

    @Test
    fun browserTakesOnlyOutsideWebLinksAndFollowsIntentFallback() {
        val panel = Robolectric.buildActivity(Activity::class.java).setup().get() // the caller is the panel screen
        for (url in listOf("http://127.0.0.1:9090/x", "http://localhost/", "file:///etc/hosts", "javascript:alert(1)")) {
            InAppBrowserActivity.open(panel, url)
            assertNotEquals(url, InAppBrowserActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        }
        InAppBrowserActivity.open(panel, "https://example.com/a")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(InAppBrowserActivity::class.java.name, i.component?.className)
        screen = Robolectric.buildActivity(InAppBrowserActivity::class.java, i).setup()
        val web = screen!!.get().findViewById<WebView>(R.id.browserWeb)!!
        assertEquals("https://example.com/a", shadowOf(web).lastLoadedUrl)
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fb;end")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertEquals("https://example.org/b", shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun statusShowsServiceBatteryAndVersionsFromHealthAndRuntime() {
        Rig.daemonIn(File("stubs/daemon"))
        Rig.installRuntime()
        svc = Rig.service()
        val paths = AppPaths(app)
        val health = MiniJson.parseObject(Rig.await { HealthProbe.fetchRaw(paths.spec.healthUrl)?.takeIf { "\"ok\": true" in it } })
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        screen = Robolectric.buildActivity(StatusActivity::class.java).setup()
        Rig.await { text(R.id.statusDsh) == health["dsh"] }
        assertEquals((health["node"] as String).removePrefix("v"), text(R.id.statusNode))
        assertEquals("${health["version"]} · android-arm64", text(R.id.statusVersion))
        assertEquals(app.getString(R.string.status_runner_available, "dsh"), text(R.id.statusRunner))
        assertTrue(text(R.id.statusService).startsWith(app.getString(R.string.status_running_for, "")))
        assertEquals(app.getString(R.string.status_battery_no), text(R.id.statusBattery))
        assertEquals(View.VISIBLE, screen!!.get().let { (it as Activity).findViewById<View>(R.id.statusBtnBattery)!!.visibility })
    }

    @Test
    fun logShowsTailOrPlaceholderRefreshesAndSharesWhatItShows() {
        screen = Robolectric.buildActivity(LogActivity::class.java).setup()
        val a = screen!!.get() as LogActivity
        Rig.await { text(R.id.logText) == app.getString(R.string.log_empty) }
        RotatingLog(AppPaths(app).daemonLog).apply { for (n in 1..2000) append("line %04d ".format(n) + "x".repeat(40)); close() }
        shadowOf(a).clickMenuItem(1) // refresh
        Rig.await { text(R.id.logText) != app.getString(R.string.log_empty) }
        val shown = text(R.id.logText)
        assertTrue(shown.length <= 64 * 1024)
        assertTrue(shown.startsWith("line ") && shown.endsWith("line 2000 " + "x".repeat(40) + "\n"))
        shadowOf(a).clickMenuItem(2) // share
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(shown, send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
