package cn.renvelia.soulmirror.local

import android.app.DownloadManager
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Downloads, long-image share, the selection bubble and capture through the panel and its bridge; ADB pairing on DaemonService's ingest tick. */
@RunWith(RobolectricTestRunner::class)
class PanelPartsTest {
    private val ctx = Rig.app.apply { applicationInfo.nativeLibraryDir = "/nonexistent" }
    private val panel = "http://127.0.0.1:${DaemonLaunchSpec.PORT}"
    @Volatile private var status = """{"paired":true,"connected":false}"""

    /** The system's download store: each request finished (Robolectric's cursor lacks media_type). */
    @Implements(DownloadManager::class)
    class FinishedDownloads : ShadowDownloadManager() {
        @Implementation
        override fun query(q: DownloadManager.Query): Cursor = MatrixCursor(arrayOf(
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_MEDIA_TYPE,
        )).apply {
            for (id in Shadow.extract<ShadowQuery>(q).ids) getRequest(id)?.let { r ->
                addRow(arrayOf<Any?>(DownloadManager.STATUS_SUCCESSFUL, shadowOf(r).title, shadowOf(r).mimeType))
            }
        }
    }

    /** The web engine's part (as Chromium plays it): the view takes its frame; the page is 13000 px tall. */
    @Implements(WebView::class)
    class TallPage : ShadowWebView() {
        @RealObject private lateinit var real: WebView
        @Implementation protected fun setFrame(l: Int, t: Int, r: Int, b: Int) = real.PrivateAccess().super_setFrame(l, t, r, b)
        @Implementation protected fun getContentHeight() = 13000
        @Implementation protected fun getScale() = 1f
    }

    private fun launch(): Pair<MainActivity, SelWebView> {
        val paths = AppPaths(ctx)
        Prefs.setSetupDone(ctx); Prefs.setNotifAsked(ctx); Prefs.setBatteryAsked(ctx)
        for (f in listOf(paths.runtimeStamp, paths.nodeBin, paths.dshBundleJson)) { f.parentFile!!.mkdirs(); f.writeText("{}") }
        paths.runtimeStamp.writeText(RuntimeInstaller(ctx, paths).expectedStamp())
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = act.findViewById<SelWebView>(R.id.webview)!!
        Rig.await { shadowOf(web).lastLoadedUrl }
        shadowOf(ctx).clearNextStartedActivities()
        return act to web
    }

    /** FileProvider keeps its roots (a cacheDir) for the process; each test has a new cacheDir. */
    @Before @After
    fun forgetFileProviderRoots() { ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear() }

    private fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("SoulMirrorLocal") as MainActivity.Bridge

    @Test
    @Config(shadows = [FinishedDownloads::class])
    fun panelDownloadIsEnqueuedThenOpened() {
        val web = launch().second
        shadowOf(web).downloadListener.onDownloadStart("$panel/api/files/7", "UA",
            "attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.pdf", "application/octet-stream", 9L)
        val req = shadowOf(shadowOf(ctx.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("报告.pdf", req.title)
        assertEquals("$panel/api/files/7", req.uri.toString())
        ctx.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        val view = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("content://downloads/all_downloads/0", view.data.toString())
    }

    @Test
    @Config(shadows = [TallPage::class])
    fun longImageIsSlicedAndShared() {
        val (_, web) = launch()
        bridge(web).shareLongImage("My/Page")
        val done = Rig.await { shadowOf(web).lastEvaluatedJavascript?.takeIf { "smLongImageDone" in it } }
        assertEquals("window.smLongImageDone&&smLongImageDone(true,'太长，分成 2 张')", done)
        val send = shadowOf(ctx).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val names = listOf("My_Page-1.png", "My_Page-2.png")
        assertEquals(names.map { "content://${ctx.packageName}.updates/share/$it" },
            send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { it.toString() })
        for (n in names) assertTrue(n, File(ctx.cacheDir, "share/$n").length() > 0)
    }

    @Test
    fun bubbleTouchSwapsSelectionMenu() {
        val (_, web) = launch()
        var menu: Menu? = null
        val base = object : ActionMode.Callback {
            override fun onCreateActionMode(m: ActionMode, mn: Menu) = true.also { menu = mn; mn.add("Share") }
            override fun onPrepareActionMode(m: ActionMode, mn: Menu) = false
            override fun onActionItemClicked(m: ActionMode, i: MenuItem) = false
            override fun onDestroyActionMode(m: ActionMode) {}
        }
        fun titles() = menu!!.run { (0 until size()).map { getItem(it).title.toString() } }
        web.startActionMode(base, ActionMode.TYPE_FLOATING)!!.finish()
        assertEquals(listOf("Share"), titles())
        bridge(web).setBubbleTouch(true)
        web.startActionMode(base, ActionMode.TYPE_FLOATING)!!
        assertEquals(listOf("复制", "引用", "全选"), titles())
        menu!!.performIdentifierAction(menu!!.getItem(1).itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("typeof mSelAct==='function'&&mSelAct('quote')", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun captureInjectsScriptAndHandsValueToPanel() {
        val (main, web) = launch()
        bridge(web).capture("https://example.com/login", "https://example.com/home", "grab()", "Sign in")
        val started = shadowOf(main).nextStartedActivityForResult
        val cap = Robolectric.buildActivity(CaptureActivity::class.java, started.intent).setup().get()
        assertEquals("Sign in", cap.title)
        val cw = cap.findViewById<WebView>(R.id.captureWeb)
        assertEquals("https://example.com/login", shadowOf(cw).lastLoadedUrl)
        shadowOf(cw).webViewClient.onPageFinished(cw, "https://example.com/home/x")
        assertEquals("grab()", shadowOf(cw).lastEvaluatedJavascript)
        (shadowOf(cw).getJavascriptInterface("SoulMirrorCapture") as CaptureActivity.Bridge).done("tok-42")
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(main).receiveResult(started.intent, shadowOf(cap).resultCode, shadowOf(cap).resultIntent)
        assertEquals("window.smCaptureResult&&smCaptureResult('tok-42')", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun ingestTickReconnectsPairedAdbOnlyWhenDisconnected() {
        val posts = ConcurrentLinkedQueue<String>()
        val daemon = HttpServer.create(InetSocketAddress("127.0.0.1", DaemonLaunchSpec.PORT), 0).apply {
            createContext("/") { ex ->
                if (ex.requestMethod == "POST") posts.add(ex.requestURI.path)
                val out = (if (ex.requestURI.path == "/api/adb/status") status else "{}").toByteArray()
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.write(out); ex.close()
            }
            start()
        }
        val svc = Robolectric.buildService(DaemonService::class.java).create()
        try {
            fun tick(d: Duration) {
                shadowOf(Looper.getMainLooper()).idleFor(d)
                Thread.getAllStackTraces().keys.filter { it.name == "soulmirror-adb" }.forEach { it.join(20_000) }
            }
            tick(Duration.ofSeconds(40))
            assertEquals(1, posts.count { it == "/api/adb/reconnect" })
            status = """{"paired":true,"connected":true}"""
            tick(Duration.ofMinutes(30))
            assertEquals(1, posts.count { it == "/api/adb/reconnect" })
        } finally {
            svc.destroy()
            daemon.stop(0)
        }
    }
}
