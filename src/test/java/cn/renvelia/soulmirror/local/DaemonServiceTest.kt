/*
 * Runs DaemonService under Robolectric with a real child process made from a Rig shell script,
 * then reads the daemon log to see what that child printed. The first test checks that the child
 * sees the spec's environment and the push token, and that ACTION_START while running keeps the
 * running text. It also checks that ACTION_RESTART relaunches at once and that ACTION_STOP ends
 * the child. The second test checks that a child which keeps exiting ends in the crash-loop state.
 */
package cn.renvelia.soulmirror.local

import android.app.Notification
import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class DaemonServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    private val paths by lazy { AppPaths(Rig.app) }
    private var svc: ServiceController<DaemonService>? = null

    @After fun down() { svc?.destroy() }

    /**
     * Each launch echoes pid=$$, so the pids appear in launch order. The log tail is read with a
     * limit of 1 shl 20.
     */
    private fun pids() = Regex("^pid=(\\d+)$", RegexOption.MULTILINE).findAll(RotatingLog.tail(paths.daemonLog, 1 shl 20))
        .map { it.groupValues[1].toLong() }.toList()

    /**
     * False when no process has that pid.
     */
    private fun alive(pid: Long) = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)

    /**
     * Text of notification 1001, or null if it has not been posted.
     */
    private fun text() = shadowOf(Rig.app.getSystemService(NotificationManager::class.java))
        .getNotification(1001)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun childRunsWithSpecEnvironmentIntoLogRestartsAtOnceAndStops() {
        // env prints the child's environment into the log, and the loop below matches those lines
        // exactly.
        Rig.script(tmp.root, "/usr/bin/env; echo pid=$$; exec /bin/sleep 60")
        svc = Rig.service()
        val first = Rig.await { pids().firstOrNull() }
        val lines = paths.daemonLog.readLines()
        for ((k, v) in paths.spec.environment()) assertTrue("$k=$v", "$k=$v" in lines)
        assertTrue("SOULMIRROR_PUSH_TOKEN=${PushToken.current}" in lines)
        assertTrue(DaemonService.status().running)
        Rig.send(svc!!, DaemonService.ACTION_START) // the panel's start while the daemon runs
        assertEquals(Rig.app.getString(R.string.notif_running_text), text())

        val t0 = System.nanoTime()
        Rig.send(svc!!, DaemonService.ACTION_RESTART)
        val second = Rig.await { pids().getOrNull(1) }
        // A child that merely exited would wait out the first backoff step (1 s) before its relaunch.
        assertTrue(System.nanoTime() - t0 < 800_000_000L)
        assertFalse(alive(first))

        Rig.send(svc!!, DaemonService.ACTION_STOP)
        assertFalse(alive(second))
        assertFalse(DaemonService.status().running)
    }

    @Test
    fun childThatKeepsDyingFastEndsInCrashLoop() {
        Rig.script(tmp.root, "echo dying; exit 3")
        svc = Rig.service()
        val want = Rig.app.getString(R.string.notif_crashloop_text)
        Rig.await(60) { text() == want }
        assertTrue(DaemonService.status().crashLoop)
        assertEquals(3, DaemonService.status().lastExitCode)
        // Exactly five dying lines: the crash loop is declared after five fast exits, with no
        // further launches after that.
        assertEquals(5, paths.daemonLog.readLines().count { it == "dying" })
    }
}
