/*
 * Drives a setup screen that runs a three-step pipeline on a background thread. The steps are:
 * install or verify the runtime, start the daemon service, then poll the local health URL until it
 * reports ok. Every view change is posted to the main-thread handler, so the worker thread never
 * touches views directly. The worker and finished fields, checked in onResume, stop a second
 * pipeline from starting while one is running or after success. Failures end in showError, which
 * marks the spinning step red and shows the message, recent log lines and the retry and log
 * buttons.
 */
package cn.renvelia.soulmirror.local

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cn.renvelia.soulmirror.local.databinding.ActivitySetupBinding

/**
 * 首次启动 / 升级向导：装运行时 → 起常驻服务 → 等本机健康检查转绿 → 进入面板。
 *
 * 任一环节出错就把错误和服务日志末几行留在屏上，出错的那步标红，带「重试」按钮。
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var b: ActivitySetupBinding
    private lateinit var paths: AppPaths
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Set on the main thread in begin and cleared by the worker in its finally block; while it is
     * non-null, onResume will not start another run.
     */
    @Volatile private var worker: Thread? = null
    /**
     * Set once enterPanel is reached, so a later onResume does not restart setup while the panel
     * activity is being launched.
     */
    @Volatile private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(b.root)
        paths = AppPaths(this)
        b.setupRetry.setOnClickListener { begin() }
        b.setupViewLog.setOnClickListener {
            startActivity(Intent(this, LogActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // After a failed run the worker has already cleared itself, so coming back to this screen
        // starts a fresh attempt, just as the retry button does.
        if (!finished && worker == null) begin()
    }

    override fun onDestroy() {
        // Interrupting makes the sleeps in the polling loops throw InterruptedException, which
        // runPipeline swallows without showing an error.
        worker?.interrupt()
        super.onDestroy()
    }

    /**
     * Runs on the main thread. It resets all three steps and the bar, decides once whether an
     * install is needed, then hands that decision to a new worker thread.
     */
    private fun begin() {
        hideError()
        for (i in 1..3) setStep(i, StepState.IDLE)
        setBarProgress(0)
        b.setupDetail.text = ""
        val installer = RuntimeInstaller(this, paths)
        val needInstall = !installer.isUpToDate()
        b.setupSubtitle.setText(
            when {
                // No installed stamp means the first-run subtitle; a stamp that is not up to date
                // means the upgrade subtitle.
                needInstall && installer.installedStamp() == null -> R.string.setup_subtitle_first
                needInstall -> R.string.setup_subtitle_upgrade
                else -> R.string.setup_subtitle_normal
            },
        )
        worker = Thread({ runPipeline(installer, needInstall) }, "soulmirror-setup").also { it.start() }
    }

    private fun runPipeline(installer: RuntimeInstaller, needInstall: Boolean) {
        try {
            // 0. 常驻服务已健康：直接进。
            if (!needInstall) {
                val h = HealthProbe.fetch(paths.spec.healthUrl, 800)
                if (h != null && h.ok) { enterPanel(); return }
            }
            // 1. 安装/校验运行时
            setStep(1, StepState.RUNNING)
            if (needInstall) installer.install { detail -> ui.post { b.setupDetail.text = detail } }
            // Layout and config are ensured on every run, even when nothing was installed, before
            // the daemon is started.
            installer.ensureLayout()
            installer.ensureConfig()
            setStep(1, StepState.DONE)
            setBarProgress(60)
            ui.post { b.setupDetail.text = "" }
            // 2. 起常驻服务
            setStep(2, StepState.RUNNING)
            DaemonService.start(this)
            waitStarted()
            setStep(2, StepState.DONE)
            setBarProgress(70)
            // 3. 等本机健康检查转绿
            setStep(3, StepState.RUNNING)
            // The bar moves from 70 to 100 across the 90-second window. For example, 45 s elapsed
            // gives 70 + 30*45000/90000 = 85.
            val deadline = SystemClock.elapsedRealtime() + HEALTH_TIMEOUT_MS
            var healthy = false
            while (SystemClock.elapsedRealtime() < deadline) {
                // 常驻服务自己判了崩环就不用再等满 90s 超时——已死的进程不会自己变健康。
                val st = DaemonService.status()
                if (st.crashLoop) throw SetupError(daemonExitMessage(st))
                val h = HealthProbe.fetch(paths.spec.healthUrl, 1500)
                if (h != null && h.ok) { healthy = true; break }
                val elapsed = HEALTH_TIMEOUT_MS - (deadline - SystemClock.elapsedRealtime())
                setBarProgress(70 + (30 * elapsed / HEALTH_TIMEOUT_MS).toInt())
                Thread.sleep(1_000)
            }
            if (!healthy) {
                // 常驻服务已停且记录了退出码时优先报退出码，否则报健康检查超时。
                val st = DaemonService.status()
                val msg = if (!st.running && st.lastExitCode != null) daemonExitMessage(st)
                          else getString(R.string.setup_err_health_timeout)
                throw SetupError(msg)
            }
            setStep(3, StepState.DONE)
            setBarProgress(100)
            enterPanel()
        } catch (_: InterruptedException) {
            // 页面销毁，安静退出
        } catch (e: Exception) {
            showError(e)
        } finally {
            // Cleared on success, failure and interrupt alike, so a retry or onResume can start a
            // new worker.
            worker = null
        }
    }

    /**
     * A missing exit code is shown as -1.
     */
    private fun daemonExitMessage(st: DaemonService.Status): String =
        getString(R.string.setup_err_daemon_exit, st.lastExitCode ?: -1)

    /** 轮询到服务置 running，至多 10s；服务判出崩环则直接报错。
     *  等不到不算致命——第 3 步的健康检查才是最终裁决，真起不来那边会超时报错并附日志。 */
    private fun waitStarted() {
        val deadline = SystemClock.elapsedRealtime() + 10_000
        while (SystemClock.elapsedRealtime() < deadline) {
            val st = DaemonService.status()
            if (st.running) return
            if (st.crashLoop) throw SetupError(daemonExitMessage(st))
            Thread.sleep(200)
        }
    }

    private fun enterPanel() {
        // Set on the worker thread before the post runs, so after finally clears worker an
        // onResume still will not restart setup.
        finished = true
        ui.post {
            // 健康检查通过，记下装机完成后进入面板。
            Prefs.setSetupDone(this)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun setStep(index: Int, state: StepState) {
        ui.post {
            // Any index other than 1 or 2 maps to step 3.
            val (icon, spin) = when (index) {
                1 -> b.stepIcon1 to b.stepSpin1
                2 -> b.stepIcon2 to b.stepSpin2
                else -> b.stepIcon3 to b.stepSpin3
            }
            // A running step shows only its spinner; the icon goes INVISIBLE rather than GONE, so
            // the row keeps its space.
            spin.visibility = if (state == StepState.RUNNING) View.VISIBLE else View.GONE
            icon.visibility = if (state == StepState.RUNNING) View.INVISIBLE else View.VISIBLE
            icon.setImageResource(
                when (state) {
                    StepState.DONE -> R.drawable.ic_step_done
                    StepState.ERROR -> R.drawable.ic_step_error
                    else -> R.drawable.ic_step_idle
                },
            )
        }
    }

    private fun setBarProgress(pct: Int) {
        // Values outside 0..100 are clamped before they reach the bar.
        ui.post { b.setupBar.progress = pct.coerceIn(0, 100) }
    }

    private fun showError(e: Exception) {
        // Read on the worker thread before posting, so the log read stays off the main thread.
        val tail = DaemonService.lastLogLines(this, 5)
        val text = buildString {
            // An exception with no message shows its class simple name instead.
            append(getString(R.string.setup_err_prefix)).append(e.message ?: e.javaClass.simpleName)
            if (tail.isNotEmpty()) {
                append('\n').append(getString(R.string.setup_err_last_log))
                tail.forEach { append('\n').append(it) }
            }
        }
        ui.post {
            // 当前转圈的那步标红
            for (i in 1..3) {
                val spin = when (i) {
                    1 -> b.stepSpin1; 2 -> b.stepSpin2; else -> b.stepSpin3
                }
                // Spinner visibility is the only record of which step was running, so the step
                // left RUNNING is the one turned red.
                if (spin.visibility == View.VISIBLE) setStep(i, StepState.ERROR)
            }
            b.setupError.text = text
            b.setupError.visibility = View.VISIBLE
            b.setupRetry.visibility = View.VISIBLE
            b.setupViewLog.visibility = View.VISIBLE
            b.setupHint.visibility = View.GONE
        }
    }

    private fun hideError() {
        b.setupError.visibility = View.GONE
        b.setupRetry.visibility = View.GONE
        b.setupViewLog.visibility = View.GONE
        b.setupHint.visibility = View.VISIBLE
    }

    private class SetupError(msg: String) : Exception(msg)

    private enum class StepState { IDLE, RUNNING, DONE, ERROR }

    companion object {
        private const val HEALTH_TIMEOUT_MS = 90_000L
    }
}
