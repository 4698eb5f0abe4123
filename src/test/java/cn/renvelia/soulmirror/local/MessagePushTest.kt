/*
 * End-to-end test of message push. DaemonService launches the daemon script from stubs/daemon, and
 * frames posted to its /_stub/push path reach the app's push socket and come back as
 * notifications. state() reads the /_stub/state JSON and is null whenever fetchRaw returns null.
 * The test first rotates the push token so the socket is refused, then restarts the service so the
 * new launch carries the current token. It then checks channels, grouping, the age limit on
 * replayed frames, the rule for the chat already shown, and the summary after a tap.
 */
package cn.renvelia.soulmirror.local

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MessagePushTest {
    private val app = Rig.app
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var svc: ServiceController<DaemonService>? = null
    private var panel: ActivityController<MainActivity>? = null

    @After fun down() { panel?.destroy(); svc?.destroy() }

    /** The daemon stand-in's control path relays [json] to the app's push socket. */
    private fun push(json: String) {
        val c = URL("http://127.0.0.1:9090/_stub/push").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write(json.toByteArray()) }
        // The reply must report relayed 1; otherwise the frame reached no push client.
        assertTrue(c.inputStream.reader().readText().contains("\"relayed\": 1"))
    }

    private fun state() = HealthProbe.fetchRaw("http://127.0.0.1:9090/_stub/state")?.let { MiniJson.parseObject(it) }
    /**
     * Advances looper time by the given milliseconds so that a scheduled reconnect attempt runs.
     */
    private fun waitFor(reconnect: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(reconnect))
    private fun titled(t: String) = nm.allNotifications.find { it.extras.getString(Notification.EXTRA_TITLE) == t }

    @Test
    fun daemonFramesBecomeNotificationsAfterWrongTokenRetry() {
        Rig.daemonIn(File("stubs/daemon"))
        Rig.installRuntime()
        Prefs.setSetupDone(app); Prefs.setNotifAsked(app); Prefs.setBatteryAsked(app)
        svc = Rig.service()
        Rig.await { state() }
        PushToken.rotate() // the daemon now holds a token the app no longer sends
        // One second of looper time lets the app retry with the rotated token, and the daemon logs
        // that request as 401.
        waitFor(1_000)
        Rig.await { "GET /api/push/ws?caps=location 401" in RotatingLog.tail(AppPaths(app).daemonLog, 8192) }
        // The launch count is taken before the restart so the await below can tell that a new
        // launch happened.
        val launches = DaemonService.status().launches
        Rig.send(svc!!, DaemonService.ACTION_RESTART) // a new launch hands the daemon the app's current token
        Rig.await { DaemonService.status().launches > launches && state() != null }
        waitFor(2_000)
        // push_clients is compared with a Long because MiniJson returns integers as Long.
        Rig.await { state()!!["push_clients"] == 1L }

        // The panel shows a chat, opened from a notification.
        panel = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).setAction(MessagePush.ACTION_OPEN).putExtra("extra_deeplink", "/#/chat/9")).setup()
        Rig.await { MainActivity.visibleRoute() == "/chat/9" }

        val now = System.currentTimeMillis()
        push("""{"title":"Ann","body":"hi","url":"/#/chat/7"}""")
        // This frame points at the chat the panel is showing, so no notification is expected for
        // it.
        push("""{"title":"Seen","body":"x","url":"/#/chat/9"}""")
        // A replayed frame 3 hours old is still shown, but silently; one 48 hours old is dropped.
        push("""{"title":"Old","body":"x","url":"/#/tasks","replay":true,"ts":${now - 3 * 3600_000}}""")
        push("""{"title":"Ancient","body":"x","url":"/#/tasks","replay":true,"ts":${now - 48 * 3600_000}}""")
        push("""{"title":"Last","body":"x","url":"/#/tasks"}""")
        val last = Rig.await { titled("Last") }

        // The chat notification is tagged with its route and uses id 2000.
        val chat = nm.getNotification("/chat/7", 2000)
        assertEquals(MessagePush.CHANNEL_MESSAGE, chat.channelId)
        assertEquals(Notification.GROUP_ALERT_CHILDREN, chat.groupAlertBehavior)
        assertEquals(MessagePush.CHANNEL_ALERT, last.channelId)
        assertEquals(Notification.GROUP_ALERT_SUMMARY, titled("Old")!!.groupAlertBehavior) // silent
        assertNull(titled("Ancient"))
        assertNull(titled("Seen"))
        // Id 2900 holds the group summary; it shares the chat's group and shows the newest title.
        val summary = nm.getNotification(2900)
        assertTrue(summary.flags and Notification.FLAG_GROUP_SUMMARY != 0)
        assertEquals(chat.group, summary.group)
        assertEquals("Last", summary.extras.getString(Notification.EXTRA_TITLE))

        // Tapping "Last": the system removes it and the panel opens its link; the summary moves on.
        val bar = app.getSystemService(NotificationManager::class.java)!!
        // The notification is cancelled first, as the system does on a tap. Then its content
        // intent is sent, and the resulting activity intent is delivered through pause, newIntent
        // and resume.
        bar.activeNotifications.first { it.notification === last }.let { bar.cancel(it.tag, it.id) }
        last.contentIntent.send()
        panel!!.pause().newIntent(shadowOf(app).nextStartedActivity).resume()
        // With Last gone, the summary moves to Old, the newest notification still posted.
        assertEquals("Old", nm.getNotification(2900).extras.getString(Notification.EXTRA_TITLE))
    }
}
