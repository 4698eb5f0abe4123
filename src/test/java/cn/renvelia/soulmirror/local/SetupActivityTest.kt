package cn.renvelia.soulmirror.local

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = Rig.app
    private val paths by lazy { AppPaths(app) }
    private var setup: ActivityController<SetupActivity>? = null
    private var svc: ServiceController<DaemonService>? = null

    @After fun down() { setup?.destroy(); svc?.destroy() }

    private fun <T : View> view(id: Int): T = setup!!.get().findViewById<T>(id)!!
    private fun errorText() = view<TextView>(R.id.setupError).text.toString()
    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable!!).createdFromResId

    /** Runs the wizard, serving its service starts as the system would, until it opens the next screen. */
    private fun nextScreen() = Rig.await(60) {
        svc = Rig.deliver(svc)
        check(!view<View>(R.id.setupError).isShown) { errorText() }
        shadowOf(app).nextStartedActivity
    }.component?.className

    @Test
    fun installsRuntimeStartsDaemonAndEntersPanel() {
        Rig.daemonIn(File("stubs/daemon"))
        setup = Robolectric.buildActivity(SetupActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, nextScreen())
        assertTrue(Prefs.setupDone(app))
        assertEquals("/usr/bin/node", Files.readSymbolicLink(paths.nodeBin.toPath()).toString())
        assertEquals("../usr/bin/node", Files.readSymbolicLink(paths.dshNodeLink.toPath()).toString())
        assertTrue(paths.dshBundleJson.isFile)
        assertEquals("rt2|" + File("stubs/runtime/runtime-id.txt").readText().trim(), paths.runtimeStamp.readText())
        assertEquals(paths.spec.configYaml(), paths.configYaml.readText())
    }

    @Test
    fun installerErrorFailsStepOneWithLogTailRetryAndLogButton() {
        Rig.daemonIn(tmp.root) // an APK without the daemon binary: the installer refuses before touching anything
        RotatingLog(paths.daemonLog).apply { append("earlier run"); close() }
        setup = Robolectric.buildActivity(SetupActivity::class.java).setup()
        Rig.await { view<View>(R.id.setupError).isShown }
        assertEquals(app.getString(R.string.setup_err_prefix) + app.getString(R.string.err_missing_daemon) + "\n" +
            app.getString(R.string.setup_err_last_log) + "\nearlier run", errorText())
        assertEquals(R.drawable.ic_step_error, icon(R.id.stepIcon1))
        assertEquals(R.drawable.ic_step_idle, icon(R.id.stepIcon2))
        assertTrue(view<View>(R.id.setupRetry).isShown)
        assertFalse(paths.runtimeStamp.exists())
        assertNull(shadowOf(app).nextStartedService)
        view<View>(R.id.setupViewLog).performClick()
        assertEquals(LogActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun daemonThatKeepsDyingShowsExitCodeAndLogAndRetryStartsItAgain() {
        Rig.script(tmp.root, "echo dying; exit 3")
        setup = Robolectric.buildActivity(SetupActivity::class.java).setup()
        Rig.await(60) { svc = Rig.deliver(svc); view<View>(R.id.setupError).isShown }
        assertTrue(errorText(), errorText().startsWith(app.getString(R.string.setup_err_prefix) +
            app.getString(R.string.setup_err_daemon_exit, 3) + "\n" + app.getString(R.string.setup_err_last_log)))
        assertTrue(errorText().contains("\ndying\n"))

        Rig.daemonIn(File("stubs/daemon"))
        view<View>(R.id.setupRetry).performClick()
        Thread.sleep(300) // the system gets round to a service start a moment later than the wizard asks
        assertEquals(MainActivity::class.java.name, nextScreen())
    }
}
