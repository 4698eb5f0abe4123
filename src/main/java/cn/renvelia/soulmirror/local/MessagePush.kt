/*
 * Keeps one WebSocket open to the panel's push endpoint and sends each incoming text frame to one
 * of two places: location requests go to DeviceLocation, and everything else becomes a system
 * notification. On close or failure it reconnects with capped exponential backoff. Listener
 * callbacks run on OkHttp threads, so they post every state change and every notification to the
 * main-looper handler. The companion holds a shared group book, and the single summary
 * notification is rebuilt from it after each post, each open and each conversation clear. Call
 * start before any connection is made; stop makes later callbacks and queued reconnects do
 * nothing.
 */
package cn.renvelia.soulmirror.local

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 应用内消息推送：常驻 WebSocket 长连。
 *
 * 通道：连面板 `/api/push/ws?caps=location`。
 * - 消息入站：帧解析为通知（title/body/ts/tag/url），弹系统通知。
 * - 定位请求：帧同样走本连接，交 [DeviceLocation] 处理。
 * - 点击 → [MainActivity]。
 *
 * 重连退避 1s→15s；401 按普通失败退避重试。
 */
class MessagePush(private val ctx: Context) {

    /**
     * Every change to ws, pending and attempt that comes from a listener callback is posted here,
     * so those changes happen one at a time on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Reads never time out on this long-lived socket, and a ping every 60 s is what notices a dead
     * link and triggers onFailure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)        // 长连收帧不设读超时，靠 ping 保活
        .pingInterval(60, TimeUnit.SECONDS)
        .build()

    /**
     * Callbacks compare their socket to this one, so events from a socket that was replaced or
     * closed on purpose never schedule a reconnect.
     */
    private var ws: WebSocket? = null
    /**
     * While a reconnect is queued this is non-null, which keeps more than one from being
     * scheduled.
     */
    private var pending: Runnable? = null
    /**
     * Counts reconnects since the last successful open and sets the backoff length.
     */
    private var attempt = 0
    /**
     * Starts as true so the first start goes through; it is volatile because start and stop may
     * run on a different thread from the posted callbacks.
     */
    @Volatile private var stopped = true
    // 定位请求经本连接入站，分派给定位执行器。
    private val location = DeviceLocation(ctx)

    /** 起服务：建通知渠道、连面板。再次 start 幂等。 */
    fun start() {
        if (!stopped) return
        stopped = false
        createChannels(ctx)
        // The first failure after a fresh start waits only the 1 s base delay.
        attempt = 0
        connect()
    }

    /** 停服务：断连、取消重连。 */
    fun stop() {
        stopped = true
        // Without this, a reconnect queued before stop would reopen the socket.
        pending?.let { main.removeCallbacks(it) }
        pending = null
        ws?.close(1000, "service stopped")
        // With ws cleared, the onClosed event from this close does not match the current socket
        // and schedules nothing.
        ws = null
    }

    private fun connect() {
        if (stopped) return
        val url = AppPaths(ctx).spec.panelUrl
            .replaceFirst("http://", "ws://").trimEnd('/') + "/api/push/ws?caps=location"
        val req = Request.Builder().url(url).apply {
            // The token header is only sent when a token exists.
            PushToken.current?.let { header(PushToken.HEADER, it) }
        }.build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "推送长连已连上")
                main.post { attempt = 0 }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // 定位请求是控制帧而非消息帧：统一走本连接分派，不误弹通知。
                LocationLogic.parseRequest(text)?.let {
                    // The return leaves onMessage, so a location frame never reaches
                    // PushFrame.parse.
                    main.post { location.handle(it) }
                    return
                }
                val frame = PushFrame.parse(text) ?: return   // 解析不了丢弃，绝不据此弹通知
                main.post { show(frame) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with 1000 so the handshake finishes and onClosed
                // runs.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post { if (ws === webSocket) scheduleReconnect() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A 401 only adds a log line; the reconnect below treats it like any other
                // failure.
                if (response?.code == 401) Log.w(TAG, "推送长连被拒（401）：令牌不符或 daemon 刚换了令牌，退避后重连")
                main.post { if (ws === webSocket) scheduleReconnect() }
            }
        })
    }

    private fun scheduleReconnect() {
        ws = null
        if (stopped || pending != null) return
        // attempt 0..4 gives 1 s, 2 s, 4 s, 8 s, then 16 s capped to 15 s; the shift is capped at
        // 4, so every later attempt also waits 15 s.
        val delay = minOf(BASE_BACKOFF_MS shl minOf(attempt, 4), MAX_BACKOFF_MS)
        attempt++
        val r = Runnable { pending = null; connect() }
        pending = r
        main.postDelayed(r, delay)
    }

    private fun show(f: PushFrame) {
        // The plan depends on the current time and on which route MainActivity is showing; SKIP
        // posts nothing.
        val plan = f.alert(nowMs = System.currentTimeMillis(), visibleRoute = MainActivity.visibleRoute())
        if (plan == PushFrame.Alert.SKIP) return

        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // tag=替换键：同一对话后续消息原地刷新，不堆叠。
        val nid = if (f.tag != null) CHAT_NOTIF_ID else notifSeq.incrementAndGet()
        val pi = openIntent(ctx, f.url)
        val title = f.title.ifBlank { ctx.getString(R.string.app_name) }
        val channel = if (f.isChat) CHANNEL_MESSAGE else CHANNEL_ALERT
        val notif = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(f.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(f.body))
            .setCategory(if (f.isChat) NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_REMINDER)
            .setPriority(if (f.isChat) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            // 分组：挂同组，后面由 postSummary 组汇总收拢。
            .setGroup("cn.renvelia.soulmirror.local.group.ACTIVITY")
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        // when=事件时刻
        if (f.ts > 0) notif.setWhen(f.ts).setShowWhen(true)
        // 静默：不响不震；补投：只提醒一次。
        when (plan) {
            // Silent frames make no sound or vibration; otherwise a replayed frame alerts only the
            // first time it is posted.
            PushFrame.Alert.SILENT -> notif.setSilent(true)
            else -> if (f.replay) notif.setOnlyAlertOnce(true)
        }
        try {
            // If notify throws, the book and the summary stay as they were.
            nm.notify(f.tag, nid, notif.build())
            // 进组簿（有 tag 用 tag，否则 alertKey(id)）→ 重算汇总
            group.put(f.tag ?: NotifGroup.alertKey(nid), f.url, title, f.body, f.isChat)
            postSummary(ctx, nm)
        } catch (e: Exception) {
            Log.w(TAG, "发通知失败: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "MessagePush"

        const val CHANNEL_MESSAGE = "soulmirror_local_message_v1"
        const val CHANNEL_ALERT = "soulmirror_local_alert_v1"
        const val ACTION_OPEN = "cn.renvelia.soulmirror.local.action.OPEN_NOTIFICATION"

        // chat 单键：tag 为替换键，同一对话原地刷新；与自增 id（3000 起）互不相撞。
        private const val CHAT_NOTIF_ID = 2000
        // 组汇总通知的固定 id
        private const val SUMMARY_NOTIF_ID = 2900
        // 点开汇总通知时携带的组簿 key。
        private const val EXTRA_SUMMARY_OF = "extra_summary_of"
        /**
         * incrementAndGet is called first, so the first untagged id is 3001.
         */
        private val notifSeq = AtomicInteger(3000)

        // 组汇总簿：key→(url,title,body,chat)，据此重算汇总通知。
        private val group = NotifGroup.State()

        /**
         * Each call takes a new request code from reqSeq, so PendingIntents built for different
         * notifications do not collapse into one and keep their own extras.
         */
        private fun openIntent(ctx: Context, url: String, summaryOf: String? = null): PendingIntent {
            val open = Intent(ctx, MainActivity::class.java).apply {
                action = ACTION_OPEN
                putExtra("extra_deeplink", url)
                if (summaryOf != null) putExtra(EXTRA_SUMMARY_OF, summaryOf)
                // SINGLE_TOP gives an already-running top MainActivity the intent instead of a
                // second copy; NEW_TASK is needed because ctx may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return PendingIntent.getActivity(
                ctx, reqSeq.incrementAndGet(), open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        /** 重算组汇总：簿空则撤掉汇总，否则以最新一条为汇总内容。 */
        private fun postSummary(ctx: Context, nm: NotificationManager) {
            // An empty book means no group members remain, so the summary is removed.
            val latest = group.latest() ?: run { runCatching { nm.cancel(SUMMARY_NOTIF_ID) }; return }
            // 汇总渠道跟随最新一条是否 chat。
            val channel = if (latest.chat) CHANNEL_MESSAGE else CHANNEL_ALERT
            // The summary's tap intent carries the latest entry's key, so onOpened can remove that
            // entry.
            val summary = NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(latest.title)
                .setContentText(latest.body)
                .setContentIntent(openIntent(ctx, latest.url, summaryOf = latest.key))
                .setGroup("cn.renvelia.soulmirror.local.group.ACTIVITY")
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                // 汇总只提醒一次，声响交子项
                .setOnlyAlertOnce(true)
                .build()
            runCatching { nm.notify(SUMMARY_NOTIF_ID, summary) }
        }

        /** 从 intent 取 EXTRA_SUMMARY_OF（原地移除，防重复消费），撤对应通知、出簿、重算汇总。 */
        fun onOpened(ctx: Context, intent: Intent?) {
            // Intents without the summary extra, such as taps on single notifications, are
            // ignored.
            val key = intent?.getStringExtra(EXTRA_SUMMARY_OF) ?: return
            // Removed so the same intent delivered again does not clear the book a second time.
            intent.removeExtra(EXTRA_SUMMARY_OF)
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // key 形：alert→"alert:<id>"；chat→tag。
            val alertId = key.removePrefix("alert:").takeIf { it != key }?.toIntOrNull()
            runCatching {
                if (alertId != null) nm.cancel(alertId) else nm.cancel(key, CHAT_NOTIF_ID)
            }
            group.remove(key)
            // Rebuilding shows the next latest entry, or removes the summary if none is left.
            postSummary(ctx, nm)
        }

        /**
         * 影子簿收敛：只留仍在通知栏的条目，再重算汇总。
         * 通知栏仍有组内通知而簿已空时不动汇总；active 查询失败时直接重算。
         */
        private fun syncSummary(ctx: Context, nm: NotificationManager) {
            // Keys are built the same way show() stores them: the tag, or else alertKey(id). The
            // summary itself is left out.
            val liveKeys = runCatching { nm.activeNotifications }.getOrNull()
                ?.filter { it.id != SUMMARY_NOTIF_ID && it.notification.group == "cn.renvelia.soulmirror.local.group.ACTIVITY" }
                ?.map { it.tag ?: NotifGroup.alertKey(it.id) }
                ?.toSet()
            if (liveKeys != null) {
                group.retain(liveKeys)
                // If the bar still holds group notifications but the book is empty, the summary is
                // left as it is instead of being removed.
                if (liveKeys.isNotEmpty() && group.size() == 0) return
            }
            // If activeNotifications failed, the book is not trimmed and the summary is just
            // rebuilt from it.
            postSummary(ctx, nm)
        }
        /**
         * The first request code is 101.
         */
        private val reqSeq = AtomicInteger(100)

        private const val BASE_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 15_000L

        /** 建通知渠道。幂等（同 id 再调无副作用）。 */
        fun createChannels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // 通知用途的音频属性，配系统默认通知音。
            val mediaAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // 系统默认通知音：尊重用户设置。
            val defaultNotifSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // chat：高优先级 → 弹横幅 + 响铃。
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_MESSAGE,
                    ctx.getString(R.string.channel_message_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = ctx.getString(R.string.channel_message_desc)
                    // 震动 + 未读角标。
                    enableVibration(true)
                    // The pattern is wait 0 ms, vibrate 200, pause 120, vibrate 200.
                    vibrationPattern = longArrayOf(0, 200, 120, 200)
                    setShowBadge(true)
                    // 锁屏显示时隐藏通知内容。
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    // The channel is given the user's default notification sound together with
                    // notification-use audio attributes.
                    setSound(defaultNotifSound, mediaAttrs)
                },
            )
            // alert：默认优先级。
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ALERT,
                    ctx.getString(R.string.channel_alert_name),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = ctx.getString(R.string.channel_alert_desc)
                    // The alert channel keeps the system defaults for sound and vibration.
                    setShowBadge(true)   // 未读角标
                },
            )
        }

        /** 清某对话的推送通知：撤其 chat 通知（tag 即 key）、出簿，再收敛汇总。 */
        fun clearConversation(ctx: Context, route: String?) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            if (route != null) {
                // The route is used as the chat tag, matching how show() posts chat notifications.
                runCatching { nm.cancel(route, CHAT_NOTIF_ID) }
                group.remove(route)
            }
            // This runs even when route is null, so notifications the user swiped away are still
            // dropped from the book.
            syncSummary(ctx, nm)   // 重算汇总（无剩则清汇总，有剩则 latest 浮现）
        }
    }
}
