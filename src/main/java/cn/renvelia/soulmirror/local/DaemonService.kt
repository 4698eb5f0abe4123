/*
 * Keeps a native daemon process alive under a foreground service. onCreate sets up the
 * notification channel, a partial wake lock, auto-update, message polling, DNS watching and a
 * periodic ingest tick, and onStartCommand manages a single Supervisor thread. The Supervisor
 * launches the daemon with ProcessBuilder, copies its merged output into the rotating log, waits
 * for it to exit, and asks RestartPolicy how long to wait before relaunching or whether to give
 * up. State is shared through the volatile companion snapshot: the supervisor thread writes it,
 * and the UI reads it through status() or the binder. onDestroy undoes the setup and closes the
 * log last.
 */
package cn.renvelia.soulmirror.local

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * 常驻 daemon 的守护者——同时承担前台服务宿主 + 进程守护。
 *
 *  1. **永远带前台通知**常驻。
 *  2. **持有 PowerManager.PARTIAL_WAKE_LOCK**——设备熄屏后 CPU 也醒着。
 *  3. **监工拉起 + 崩溃重启**（[Supervisor]）：daemon 一退，监工掉头重起，节奏由
 *     [RestartPolicy] 掌握，连续快速退出就放弃。
 *  4. **网络切换时把系统 DNS 推给 daemon**（[pushDns]）。
 *  5. STICKY 自启动：被系统杀了 Android 也会拉起来。
 */
class DaemonService : Service() {

    companion object {
        private const val TAG = "DaemonService"
        /**
         * Android keeps a channel's user settings under its id, so changing this string creates a
         * separate channel rather than altering the existing one.
         */
        private const val CHANNEL_ID = "soulmirror_local_service_v1"
        private const val NOTIF_ID = 1001

        const val ACTION_START = "cn.renvelia.soulmirror.local.action.START"
        const val ACTION_STOP = "cn.renvelia.soulmirror.local.action.STOP"
        const val ACTION_RESTART = "cn.renvelia.soulmirror.local.action.RESTART"

        /** 系统 DNS 之后追加的公共 DNS 兜底。 */
        private val PUBLIC_DNS_FALLBACK = listOf("223.5.5.5", "119.29.29.29", "8.8.8.8")

        /** 给 UI 看的进程内状态快照。Service 与 Activity 同进程，直接读最省事。 */
        @Volatile
        private var snapshot = Status()

        fun status(): Status = snapshot

        /**
         * startForegroundService requires the service to call startForeground quickly;
         * onStartCommand does that before anything else for every action.
         */
        fun start(ctx: Context) {
            // 新一轮启动：上一轮的崩环判定作废，免得调用方在服务接手前读到它。
            snapshot = snapshot.copy(crashLoop = false)
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, DaemonService::class.java).setAction(ACTION_START),
            )
        }

        fun stop(ctx: Context) {
            // 这里用普通 startService 发 STOP：服务本来就在，走 onStartCommand 收口
            // （先 stopForeground 再 stopSelf）。
            ctx.startService(Intent(ctx, DaemonService::class.java).setAction(ACTION_STOP))
        }

        fun restart(ctx: Context) {
            ContextCompat.startForegroundService(
                ctx,
                Intent(ctx, DaemonService::class.java).setAction(ACTION_RESTART),
            )
        }

        /** 日志文件尾部：UI 排错用。 */
        fun lastLogLines(ctx: Context, n: Int): List<String> {
            // Builds its own AppPaths from ctx, so the UI can read the log even when the service
            // is not running.
            return RotatingLog.lastLines(AppPaths(ctx).daemonLog, n)
        }
    }

    /**
     * lastExitCode is -1 when launch() threw. launches counts successful launches for the life of
     * the process. crashLoop is set when the policy gives up and is cleared by the next successful
     * launch.
     */
    data class Status(
        val serviceAlive: Boolean = false,
        val running: Boolean = false,
        val startedAt: Long = 0,
        val lastExitCode: Int? = null,
        val launches: Int = 0,
        val crashLoop: Boolean = false,
    )

    private val binder = LocalBinder()

    /** 网络切换回调（推 DNS 用），onDestroy 时注销。 */
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * paths and log are assigned at the start of onCreate; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var paths: AppPaths
    private lateinit var log: RotatingLog
    private var wakeLock: PowerManager.WakeLock? = null
    private var messagePush: MessagePush? = null
    private var supervisor: Supervisor? = null

    inner class LocalBinder : Binder() {
        /**
         * Returns the same process-wide snapshot as the companion status(), so bound and unbound
         * callers see identical data.
         */
        fun status(): Status = snapshot
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        paths = AppPaths(this)
        log = RotatingLog(paths.daemonLog)
        // The channel must exist before onStartCommand posts the foreground notification under
        // CHANNEL_ID.
        createChannel()
        acquireWakeLock()
        // 自动更新：daemon 服务起来就接上。
        Updater.startAuto(this)
        // 推送轮询。
        MessagePush(this).also {
            it.start()
            messagePush = it
        }
        // 网络切换（Wi-Fi/蜂窝）→ 重读系统 DNS 推给 daemon 热更。
        watchNetworkDns()
        // 40s 后跑第一次（等 daemon 就绪），然后每 30 分钟一次。
        startProviderIngest()
        // Set last, so serviceAlive only becomes true once every setup step above has returned.
        snapshot = snapshot.copy(serviceAlive = true)
    }

    /**
     * This handler uses the main looper, so ProviderIngest.runNow and AdbPairing.reconnectIfNeeded
     * run on the main thread.
     */
    private val ingestHandler = Handler(Looper.getMainLooper())
    private val ingestTick = object : Runnable {
        override fun run() {
            ProviderIngest.runNow(this@DaemonService)
            // 利用这趟周期顺手确认 ADB 配对没断，断了就重连。
            AdbPairing.reconnectIfNeeded(this@DaemonService)
            // The tick reposts itself after it finishes, so the 1,800,000 ms interval is counted
            // from the end of one run to the start of the next. onDestroy removes it.
            ingestHandler.postDelayed(this, 30 * 60_000L)   // 每 30 分钟一次
        }
    }

    private fun startProviderIngest() {
        // Removing first guarantees only one pending tick, even if this method is called again.
        ingestHandler.removeCallbacks(ingestTick)
        // 40s 后首跑（让 daemon 先起来就绪）。
        ingestHandler.postDelayed(ingestTick, 40_000L)
    }

    private fun watchNetworkDns() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both callbacks reduce the link's DNS addresses to non-blank host strings before passing
        // them to pushDns.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                pushDns(lp.dnsServers.mapNotNull { it.hostAddress }.filter { it.isNotBlank() })
            }

            override fun onAvailable(network: Network) {
                // If the link properties are unavailable or the lookup throws, nothing is pushed
                // for this network.
                val lp = runCatching { cm.getLinkProperties(network) }.getOrNull() ?: return
                pushDns(lp.dnsServers.mapNotNull { it.hostAddress }.filter { it.isNotBlank() })
            }
        }
        // netCallback is only set on success, so onDestroy has nothing to unregister after a
        // failed registration.
        runCatching { cm.registerDefaultNetworkCallback(cb) }.onSuccess { netCallback = cb }
            .onFailure { Log.w(TAG, "监听网络切换失败（DNS 只在 daemon 启动时取一次）", it) }
    }

    @Volatile
    private var lastDnsPushed: List<String> = emptyList()

    private fun pushDns(servers: List<String>) {
        val full = (servers + PUBLIC_DNS_FALLBACK).distinct()
        if (full == lastDnsPushed) return
        lastDnsPushed = full
        // A throwaway thread keeps the HTTP call off the ConnectivityManager callback thread.
        Thread({
            var conn: HttpURLConnection? = null
            try {
                // trimEnd('/') stops a panelUrl that ends in a slash from producing a double slash
                // before /api/system/dns.
                conn = (URL(paths.spec.panelUrl.trimEnd('/') + "/api/system/dns")
                    .openConnection() as HttpURLConnection).apply {
                    // The 1.5 s connect and read limits keep each push thread short-lived when the
                    // daemon is not listening.
                    connectTimeout = 1500
                    readTimeout = 1500
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // 标明是本机 Android 端的调用方。
                    setRequestProperty("X-SoulMirror-CLI", "android")
                }
                val body = "{\"servers\":[${full.joinToString(",") { "\"$it\"" }}]}"
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode completes the exchange. The code is only logged; a non-2xx
                // status does not trigger a retry.
                val code = conn.responseCode
                log.append("[service] 网络切换，DNS 推给 daemon：${full.joinToString(",")} → HTTP $code")
            } catch (e: Exception) {
                // daemon 可能还没起来：只记一条日志。
                Log.i(TAG, "DNS 推给 daemon 失败（它可能还没起来）: ${e.javaClass.simpleName}")
            } finally {
                conn?.disconnect()
            }
        }, "soulmirror-dns-push").start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 第一时间盖上前台通知，再处理 action。
        val text = if (snapshot.running) R.string.notif_running_text else R.string.notif_starting_text
        startForeground(NOTIF_ID, buildNotification(getString(text)))

        // STOP joins the supervisor for up to 5 s on this thread. It returns START_NOT_STICKY so
        // the system does not recreate the service.
        when (intent?.action) {
            ACTION_STOP -> {
                stopSupervisor()
                updateNotification(getString(R.string.notif_stopped_text))
                // 退出前台并移除通知。
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_RESTART -> {
                val s = supervisor
                // A live supervisor that has not given up gets restartNow, which kills the child
                // and relaunches it without backoff. Otherwise a new Supervisor starts with a
                // fresh RestartPolicy.
                if (s != null && s.isAlive && !s.gaveUp) s.restartNow() else startSupervisor()
                return START_STICKY
            }
        }

        // ACTION_START 或系统 STICKY 重投递（intent==null）：这里统一确保监工在跑。
        if (supervisor == null || supervisor?.isAlive != true || supervisor?.gaveUp == true) {
            startSupervisor()
        }
        // START_STICKY：被系统杀掉后，系统会带着 null intent 把服务重新拉起来。
        return START_STICKY
    }

    /**
     * Teardown runs in dependency order. The supervisor thread still appends to log, so
     * stopSupervisor must run before log.close(). The wake lock is released only after the child
     * has been asked to stop.
     */
    override fun onDestroy() {
        netCallback?.let { cb ->
            runCatching {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(cb)
            }
        }
        netCallback = null
        messagePush?.stop(); messagePush = null
        ingestHandler.removeCallbacks(ingestTick)
        stopSupervisor()
        releaseWakeLock()
        log.close()
        snapshot = snapshot.copy(serviceAlive = false, running = false)
        super.onDestroy()
    }

    // ── 监工 ──────────────────────────────────────────────────────────────

    private fun startSupervisor() {
        // Stopping first keeps the invariant of at most one Supervisor and one daemon child at any
        // time.
        stopSupervisor()
        supervisor = Supervisor().also { it.start() }
    }

    private fun stopSupervisor() {
        val s = supervisor ?: return
        // The field is cleared before shutdown, so a concurrent onStartCommand sees no supervisor
        // rather than one that is dying.
        supervisor = null
        // shutdown runs killChild on the calling thread, which can block for up to 3 s before the
        // 5 s join even starts.
        s.shutdown()
        try {
            s.join(5000L)
        } catch (_: InterruptedException) {
        }
    }

    /**
     * 单线程 supervisor：起 daemon 子进程、pipe 它的输出进日志、等它退出、按 RestartPolicy
     * 掌握的节奏重起。
     *
     * 每次起新的之前先 [shutdown] 停掉上一个，确保**同一时刻只有一个
     * supervisor + 它拉起的一个 daemon 子进程**。
     */
    private inner class Supervisor : Thread("soulmirror-daemon-supervisor") {

        /**
         * Volatile because restartNow and shutdown read it from other threads while run() replaces
         * it.
         */
        @Volatile
        private var proc: Process? = null

        @Volatile
        var stopping = false

        @Volatile
        private var restartRequested = false

        /**
         * Each Supervisor owns its own policy, so replacing the Supervisor also clears any backoff
         * and give-up state.
         */
        private val policy = RestartPolicy()
        /**
         * Monitor for the backoff wait; restartNow and shutdown call notifyAll on it to cut the
         * wait short.
         */
        private val gate = Object()

        val gaveUp: Boolean get() = policy.gaveUp

        override fun run() {
            while (!stopping) {
                // elapsedRealtime is monotonic, so ranMs is unaffected by wall-clock changes. It
                // also covers launches that failed immediately.
                val t0 = SystemClock.elapsedRealtime()
                val code = try {
                    val p = launch()
                    proc = p
                    // shutdown() may have read proc before it was set: the new child is killed here.
                    if (stopping) killChild(p)
                    snapshot = snapshot.copy(
                        running = true,
                        startedAt = System.currentTimeMillis(),
                        launches = snapshot.launches + 1,
                        crashLoop = false,
                    )
                    updateNotification(getString(R.string.notif_running_text))
                    // pump blocks until the child closes its output, and only then does waitFor
                    // return the exit code.
                    pump(p)
                    p.waitFor()
                } catch (e: Exception) {
                    log.append("[service] 启动 daemon 失败: $e")
                    Log.e(TAG, "启动 daemon 失败", e)
                    -1
                }
                proc = null
                val ranMs = SystemClock.elapsedRealtime() - t0
                snapshot = snapshot.copy(running = false, lastExitCode = code)
                log.append("[service] daemon 退出 exit=$code，本轮运行 ${ranMs / 1000} 秒")

                if (stopping) break

                // restartNow() 触发或 daemon 以 RESTART_EXIT_CODE 请求重启：不算异常退出，退避清零立即起。
                if (restartRequested || RestartPolicy.isRestartRequest(code)) {
                    restartRequested = false
                    policy.reset()
                    continue
                }

                // ranMs tells the policy how long the daemon lived. A null result means stop
                // relaunching; otherwise the result is the wait in milliseconds.
                val wait = policy.onExit(ranMs)
                if (wait == null) {
                    snapshot = snapshot.copy(crashLoop = true)
                    log.append(
                        "[service] 连续 ${policy.consecutiveFastExits} 次 30 秒内退出，停止重拉；" +
                            "打开 App 查看日志",
                    )
                    updateNotification(getString(R.string.notif_crashloop_text))
                    break
                }

                updateNotification(getString(R.string.notif_starting_text))
                // The flags are checked again under the lock. Because restartNow and shutdown set
                // their flag before notifying, a request that lands just before this block skips
                // the wait instead of being lost.
                synchronized(gate) {
                    if (!stopping && !restartRequested) {
                        try { gate.wait(wait) } catch (_: InterruptedException) { }
                    }
                }
                // A restart that ended the wait is consumed here, and the loop relaunches at once
                // unless stopping was set.
                if (restartRequested) {
                    restartRequested = false
                    policy.reset()
                }
            }
        }

        /** 起子进程；daemon 二进制缺失直接报错。 */
        private fun launch(): Process {
            val spec = paths.spec
            // Checked before any directories are created, so a missing binary fails fast with a
            // readable message.
            if (!paths.daemonBinary.exists()) throw IOException(getString(R.string.err_missing_daemon))
            paths.home.mkdirs()
            paths.tmp.mkdirs()

            val pb = ProcessBuilder(spec.command())
                .directory(paths.home)
                .redirectErrorStream(true)
            val env = pb.environment()
            // 先剥掉要移除的继承变量，再覆盖规范的（顺序决定赢家）。
            for (k in spec.environmentRemovals()) env.remove(k)
            env.putAll(spec.environment())
            // SOULMIRROR_DNS：把系统 DNS（加公共 DNS 兜底）透传给 daemon。
            val dns = (systemDnsServers() + PUBLIC_DNS_FALLBACK).distinct()
            env["SOULMIRROR_DNS"] = dns.joinToString(",")
            // 本机控制通道令牌：每次拉起 daemon 都换一枚新的。
            env[PushToken.ENV] = PushToken.rotate()

            log.append("[service] 启动 ${spec.binary} start（HOME=${spec.home}，DNS=${dns.joinToString(",")}）")
            // pb.start throws IOException if the binary cannot be executed; run() turns that into
            // exit code -1.
            return pb.start()
        }

        /** 读 ConnectivityManager 的系统 DNS；取不到返回空（由公共 DNS 兜底）。 */
        private fun systemDnsServers(): List<String> {
            return try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val lp = cm.activeNetwork?.let { cm.getLinkProperties(it) }
                // Only the active network is read. With no active network, or no link properties,
                // the result is an empty list.
                lp?.dnsServers?.mapNotNull { it.hostAddress }?.filter { it.isNotBlank() } ?: emptyList()
            } catch (e: Exception) {
                Log.w(TAG, "读系统 DNS 失败，走公共 DNS 兜底", e)
                emptyList()
            }
        }

        private fun pump(p: Process) {
            try {
                // redirectErrorStream(true) merges stderr into this stream, so one reader drains
                // everything and the child cannot stall on an unread pipe.
                BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8)).use { r ->
                    var line = r.readLine()
                    while (line != null) {
                        log.append(line)
                        line = r.readLine()
                    }
                }
            } catch (_: IOException) {
                // 子进程死了管道就 EOF，正常收口
            }
        }

        /** 立刻起一轮（跳过退避）。 */
        fun restartNow() {
            // The child is read before the wake-up, so a daemon launched after it is not killed.
            val current = proc
            // The flag is set before notifyAll so that run() sees it, whether it is currently
            // waiting or about to check.
            restartRequested = true
            policy.reset()
            synchronized(gate) { gate.notifyAll() }
            // 在后台线程里杀掉当前子进程，下一轮循环按 restartRequested 立刻拉起。
            Thread({ killChild(current) }, "soulmirror-daemon-kill").start()
        }

        /** 干净退出监工：杀子进程，不再重拉。 */
        fun shutdown() {
            // stopping is set first so that, once the child dies and waitFor returns, run() breaks
            // out instead of relaunching. The interrupt also ends a gate.wait that has already
            // begun.
            stopping = true
            synchronized(gate) { gate.notifyAll() }
            killChild(proc)
            interrupt()
        }

        /** 3 秒内未退，forcibly 补刀。把任何异常硬扛住退出，**绝不抛**。 */
        private fun killChild(target: Process?) {
            if (target == null) return
            // The process is asked to terminate, given 3 s, and then killed forcibly. Errors in
            // either step fall back to a forced kill, and nothing is rethrown to the caller.
            try {
                target.destroy()
                if (!target.waitFor(3, TimeUnit.SECONDS)) {
                    target.destroyForcibly()
                }
            } catch (_: Exception) {
                try { target.destroyForcibly() } catch (_: Exception) {}
            }
        }
    }

    // ── 通知 ──────────────────────────────────────────────────────────────

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // IMPORTANCE_LOW together with the null sound and no vibration keeps the permanent
        // notification silent.
        val ch = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_service_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.channel_service_desc)
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across every
        // rebuild. FLAG_IMMUTABLE satisfies the mutability flag that Android 12 targets require.
        val launch = PendingIntent.getActivity(
            this, 0,
            Intent(this, StatusActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOngoing stops the user from swiping the notification away while the service runs.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.notif_running_title))
            .setContentText(text)
            .setContentIntent(launch)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setGroup("cn.renvelia.soulmirror.local.group.SERVICE")
            .build()
    }

    /**
     * Posting again under NOTIF_ID replaces the foreground notification's text in place. This is
     * called from the supervisor thread, and any failure is only logged.
     */
    private fun updateNotification(text: String) {
        try {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            nm.notify(NOTIF_ID, buildNotification(text))
        } catch (e: Exception) {
            Log.w(TAG, "刷新常驻通知失败: ${e.message}")
        }
    }

    // ── 唤醒锁 ────────────────────────────────────────────────────────────

    /**
     * PARTIAL_WAKE_LOCK：CPU 一直醒、屏幕可关。在 [onCreate] 一次性抓住，
     * [onDestroy] 时释放，生命周期和 service 一样长。
     */
    private fun acquireWakeLock() {
        try {
            val pm = getSystemService(PowerManager::class.java) ?: return
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "soulmirror:daemon")
            // Not reference-counted, so one release frees the lock no matter how many times
            // acquire ran.
            lock.setReferenceCounted(false)
            // Acquired with no timeout, so the lock is held until releaseWakeLock.
            lock.acquire()
            wakeLock = lock
        } catch (e: Exception) {
            Log.w(TAG, "获取唤醒锁失败: ${e.message}")
        }
    }

    private fun releaseWakeLock() {
        try {
            // The isHeld check avoids releasing a lock that is not held, and any exception here is
            // swallowed so onDestroy can still finish.
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {
        }
        wakeLock = null
    }
}
