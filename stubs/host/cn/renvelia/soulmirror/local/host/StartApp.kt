/*
 * STAND-IN for the Android system that starts and runs the app: "the start". Not a test (Surefire's default
 * patterns skip it); run it with
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=60
 * From fresh Robolectric app data it plays the system's part only: it points nativeLibraryDir at stubs/daemon; puts
 * the SMS store, location with a GPS fix, the user's permission grants, the JVM's trust in the update certificate
 * and the kernel's file calls (HostLinux) in place; starts the launcher activity; then for start.seconds lets time
 * pass (main looper idled in step with the real clock while the app's threads work), launches each activity and
 * service the app asks for, destroys what the app finishes or stops, plays the WebView's page loads, and prints each
 * screen (class, visible texts, WebView URL), dialog, toast, notification and app log line as it changes. At the end
 * it destroys screens and services (DaemonService stops the daemon child) and prints the daemon log tail.
 */
package cn.renvelia.soulmirror.local.host

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import cn.renvelia.soulmirror.local.AppPaths
import cn.renvelia.soulmirror.local.DaemonService
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val t0 = System.nanoTime()

    private class Screen(val c: ActivityController<out Activity>) { var resumed = true; var stopped = false }
    private val screens = ArrayList<Screen>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private val shown = HashMap<Any, String>()
    private val webs = ArrayList<WebView>()
    private val pages = HashMap<WebView, String>()
    private var logsSeen = 0
    private val path = ArrayList<String>()

    private fun say(s: String) = println("[start %5.1fs] %s".format((System.nanoTime() - t0) / 1e9, s))

    @Test
    fun start() {
        val seconds = (System.getProperty("start.seconds") ?: "60").toLong()
        SystemParts.nativeLibraryDir(app)
        val paths = AppPaths(app)
        say("nativeLibraryDir = ${app.applicationInfo.nativeLibraryDir}, filesDir = ${app.filesDir} (fresh)")
        if (runCatching { Socket("127.0.0.1", 9090).close() }.isSuccess) say("WARNING: 127.0.0.1:9090 is taken already (an earlier daemon still running?)")
        SystemParts.trustStubTls(File(paths.soulmirrorHome, "stub-tls"))
        say("update stand-in certificate made in ${paths.soulmirrorHome}/stub-tls and trusted by this JVM")
        SystemParts.grantPermissions(
            app, Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        val sms = SmsInboxProvider.register()
        val now = System.currentTimeMillis()
        sms.add("10086", "Your balance is 42.00", now - 3_600_000)
        sms.add("+8613800000000", "See you at 7", now - 60_000)
        say("SMS inbox stand-in at content://sms with 2 messages; permissions granted: READ_SMS, POST_NOTIFICATIONS, location")
        SystemParts.locationOn(app)
        SystemParts.locationFix(app)

        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        say("launcher: ${launcher.component?.className}")
        try {
            launchActivity(launcher)
            var lastReal = System.nanoTime()
            var lastFix = lastReal
            val end = t0 + seconds * 1_000_000_000L
            while (System.nanoTime() < end) {
                Thread.sleep(50)
                val real = System.nanoTime()
                looper.idleFor(Duration.ofNanos(real - lastReal))  // the app's clock runs with the real one
                lastReal = real
                if (real - lastFix > 5_000_000_000L) { SystemParts.locationFix(app); lastFix = real }  // a GPS reports now and then
                drain()
                reap()
                show()
            }
        } finally {
            val front = screens.lastOrNull()?.c?.get()
            val st = DaemonService.status()
            say("PATH ${path.joinToString(" → ")}; in front: ${front?.javaClass?.simpleName} ${webs.firstOrNull()?.let { shadowOf(it).lastLoadedUrl } ?: ""}; " +
                "DaemonService.status(): running=${st.running} launches=${st.launches} crashLoop=${st.crashLoop}")
            say("stopping: destroying screens and services")
            for (s in screens.asReversed()) runCatching { close(s) }.onFailure { say("closing ${s.c.get().javaClass.simpleName}: $it") }
            screens.clear()
            for ((name, c) in services) runCatching { c.destroy() }.onFailure { say("destroying $name: $it") }
            services.clear()
            looper.idle()
            say("daemon log tail (${paths.daemonLog}):")
            tail(DaemonService.lastLogLines(app, 400)).takeLast(40).forEach { println("    $it") }
        }
    }

    /** Log lines with runs of the same line (time stamp aside) folded into one "… ×n". */
    private fun tail(lines: List<String>): List<String> {
        val stamp = Regex("^\\d\\d:\\d\\d:\\d\\d ")
        val out = ArrayList<String>()
        var n = 1
        lines.forEachIndexed { i, l ->
            if (i + 1 < lines.size && lines[i + 1].replace(stamp, "") == l.replace(stamp, "")) n++
            else { out += if (n > 1) "$l ×$n" else l; n = 1 }
        }
        return out
    }

    /** What the app asked the system for since the last round. */
    private fun drain() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedActivity ?: break
            launchActivity(i)
        }
        while (true) {
            val i = sa.nextStartedService ?: break
            startService(i)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            services.remove(i.component?.className)?.let { say("stopService → ${it.get().javaClass.simpleName}.onDestroy"); it.destroy() }
        }
        for ((name, c) in services.entries.toList()) {
            if (shadowOf(c.get()).isStoppedBySelf) {
                say("${c.get().javaClass.simpleName} stopped itself → onDestroy")
                services.remove(name)
                c.destroy()
            }
        }
    }

    private fun ownClass(i: Intent): Pair<Class<*>, ActivityInfo>? {
        val info = app.packageManager.resolveActivity(i, 0)?.activityInfo ?: return null
        if (info.packageName != app.packageName) return null
        return Class.forName(info.name) to info
    }

    private fun launchActivity(i: Intent) {
        val (cls, info) = ownClass(i) ?: return say("no app screen for $i: the system's own screen, not played")
        val top = screens.lastOrNull { !it.c.get().isFinishing }
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            screens.firstOrNull { it.c.get().javaClass == cls && !it.c.get().isFinishing }?.let { s ->
                say("new intent → ${cls.simpleName} (singleTask)")
                for (o in screens.filter { it !== s && screens.indexOf(it) > screens.indexOf(s) }) o.c.get().finish()
                // The system pauses a screen in front before it hands it a new intent, and resumes it after.
                if (s.resumed) s.c.pause().newIntent(i).resume() else s.c.newIntent(i)
                return
            }
        }
        say("start activity ${cls.simpleName} ${i.action ?: ""}".trimEnd())
        top?.takeIf { it.resumed }?.let { it.c.pause(); it.resumed = false }
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(cls as Class<Activity>, i).setup()
        path += cls.simpleName
        screens.add(Screen(c))
        top?.takeIf { !it.stopped }?.let { it.c.stop(); it.stopped = true }
    }

    private fun startService(i: Intent) {
        val name = i.component?.className ?: return say("implicit service intent not played: $i")
        @Suppress("UNCHECKED_CAST")
        val c = services.getOrPut(name) {
            say("create service ${name.substringAfterLast('.')}")
            Robolectric.buildService(Class.forName(name) as Class<Service>, i).create()
        }
        say("startCommand ${name.substringAfterLast('.')} ${i.action?.substringAfterLast('.') ?: ""}".trimEnd())
        c.withIntent(i).startCommand(0, ++startId)
    }

    private fun close(s: Screen) {
        if (s.resumed) { s.c.pause(); s.resumed = false }
        if (!s.stopped) { s.c.stop(); s.stopped = true }
        s.c.destroy()
        shown.remove(s.c.get())
    }

    /** Screens the app finished go away; the one below comes back to the front. */
    private fun reap() {
        val gone = screens.filter { it.c.get().isFinishing }
        if (gone.isEmpty()) return
        for (s in gone) {
            say("${s.c.get().javaClass.simpleName} finished → destroyed")
            close(s)
            screens.remove(s)
        }
        screens.lastOrNull()?.takeIf { !it.resumed }?.let {
            if (it.stopped) { it.c.restart(); it.stopped = false }
            it.c.resume(); it.resumed = true
            say("back to ${it.c.get().javaClass.simpleName}")
        }
    }

    private fun walk(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is WebView -> { out += "WebView url=${v.url ?: shadowOf(v).lastLoadedUrl}"; webs += v }
            is TextView -> v.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { out += "\"$it\"" }
            is ProgressBar -> out += if (v.isIndeterminate) "[spinner]" else "[bar ${v.progress}%]"
        }
        if (v is ViewGroup && v !is WebView) for (k in 0 until v.childCount) walk(v.getChildAt(k), out)
    }

    private fun report(key: Any, title: String, root: View?) {
        val out = ArrayList<String>()
        root?.let { walk(it, out) }
        val text = out.joinToString(" | ")
        if (shown[key] == text) return
        shown[key] = text
        say("SCREEN $title: $text")
    }

    /** The system WebView's part: fetch each page the app loads, print its title, tell the app's client how it went. */
    private fun page(web: WebView) {
        val sw = shadowOf(web)
        val url = sw.lastLoadedUrl ?: return
        if (pages.put(web, url) == url) return
        runCatching {
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 2000; readTimeout = 5000
                responseCode to ((if (responseCode < 400) inputStream else errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty())
            }
        }.onSuccess { (code, html) ->
            say("PAGE $url → HTTP $code, title \"${Regex("<title>(.*?)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)}\"")
            sw.webViewClient?.run { onPageStarted(web, url, null); doUpdateVisitedHistory(web, url, false); onPageFinished(web, url) }
        }.onFailure { e ->
            say("PAGE $url → $e")
            sw.webViewClient?.onReceivedError(web, SystemParts.mainFrameRequest(url), object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                override fun getDescription() = e.toString()
            })
        }
    }

    /** Prints every screen, dialog, toast and notification whose content changed, and the app's own log lines
     *  (logcat lines whose tag is one of the app's classes); plays the pages loaded. */
    private fun show() {
        val logs = ShadowLog.getLogs()
        for (l in logs.drop(logsSeen)) {
            if (l.type >= Log.INFO && runCatching { Class.forName("cn.renvelia.soulmirror.local." + l.tag) }.isSuccess) {
                say("LOG ${"VDIWEA"[l.type - 2]}/${l.tag}: ${l.msg}${l.throwable?.let { " ($it)" } ?: ""}")
            }
        }
        logsSeen = logs.size
        webs.clear()
        screens.lastOrNull { !it.c.get().isFinishing }?.let { report(it.c.get(), it.c.get().javaClass.simpleName, it.c.get().window.decorView) }
        webs.toList().forEach { page(it) }
        for (d: Dialog in ShadowDialog.getShownDialogs()) if (d.isShowing) report(d, "dialog", d.window?.decorView)
        val toasts = ShadowToast.shownToastCount()
        if (shown["toasts"] != toasts.toString()) {
            shown["toasts"] = toasts.toString()
            if (toasts > 0) say("TOAST \"${ShadowToast.getTextOfLatestToast()}\"")
        }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        for (n in nm.allNotifications) {
            val e = n.extras
            val line = "${e.getCharSequence("android.title")}: ${e.getCharSequence("android.text")}"
            if (shown["n:" + n.channelId] != line) { shown["n:" + n.channelId] = line; say("NOTIFICATION [${n.channelId}] $line") }
        }
    }
}
