/*
 * Shows a status screen that re-polls every 3 seconds while in the foreground. onResume posts the
 * ticker on the main-thread handler and onPause removes it; each tick calls refresh, which sets
 * the service and battery pills at once, then starts a worker thread for the health probe and
 * version lookups and posts the results back to the main thread. The refreshing flag keeps at most
 * one worker round in flight, and the node and dsh versions are cached after their first non-null
 * result.
 */
package cn.renvelia.soulmirror.local

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import cn.renvelia.soulmirror.local.databinding.ActivityStatusBinding
import java.util.concurrent.TimeUnit

/**
 * 运行状态页：服务状态、电池优化、版本 / 运行时信息，每 3s 刷新一次；
 * 提供电池设置、重启服务、查看日志入口。
 */
class StatusActivity : AppCompatActivity() {

    private lateinit var b: ActivityStatusBinding
    private lateinit var paths: AppPaths
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Only touched on the main thread: set before the worker starts and cleared in its posted
     * callback, so ticks arriving during a slow probe update only the pills.
     */
    private var refreshing = false

    /**
     * Written by one worker and read by later ones, hence volatile; null means not found yet, so a
     * lookup that failed is retried on the next round.
     */
    @Volatile private var nodeVersion: String? = null
    @Volatile private var dshVersion: String? = null

    private val ticker = object : Runnable {
        override fun run() {
            refresh()
            // refresh returns before its worker finishes, so the 3 s interval counts from the
            // start of each tick, not from the end of the probe.
            ui.postDelayed(this, 3000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityStatusBinding.inflate(layoutInflater)
        setContentView(b.root)
        paths = AppPaths(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // 面板地址 / 数据目录
        b.statusPanel.text = paths.spec.panelUrl.trimEnd('/')
        b.statusDataDir.text = paths.spec.soulmirrorHome

        b.statusBtnBattery.setOnClickListener { openBatterySettings() }
        b.statusBtnRestart.setOnClickListener {
            Toast.makeText(this, R.string.status_restart_toast, Toast.LENGTH_SHORT).show()
            DaemonService.restart(this)
            // This one-shot refresh runs separately from the ticker.
            ui.postDelayed({ refresh() }, 1500L) // 重启后 1.5s 再刷新一次
        }
        b.statusBtnLog.setOnClickListener {
            startActivity(Intent(this, LogActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with removeCallbacks in onPause, so only one ticker chain runs per resume.
        ui.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        ui.removeCallbacks(ticker)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    private fun refresh() {
        // 服务 / 电池：主线程、立即
        val st = DaemonService.status()
        // The order of checks decides the label: running beats crashLoop, which beats
        // serviceAlive; alive but not running and not crash-looping shows "starting".
        if (st.running) {
            pill(b.statusService, getString(R.string.status_running_for,
                TextFmt.humanDuration(System.currentTimeMillis() - st.startedAt)), true)
        } else if (st.crashLoop) {
            pill(b.statusService, getString(R.string.status_crashloop), false)
        } else if (st.serviceAlive) {
            pill(b.statusService, getString(R.string.status_starting), false)
        } else {
            pill(b.statusService, getString(R.string.status_stopped), false)
        }

        val pm = getSystemService(PowerManager::class.java)
        // A null PowerManager counts as not exempt, so the hint and button stay visible.
        val ok = pm?.isIgnoringBatteryOptimizations(packageName) == true
        pill(b.statusBattery, getString(if (ok) R.string.status_battery_ok else R.string.status_battery_no), ok)
        b.statusBatteryHint.visibility = if (ok) View.GONE else View.VISIBLE
        b.statusBtnBattery.visibility = if (ok) View.GONE else View.VISIBLE

        // 健康检查 / runner / 子版本：后台线程查询，同一时间只跑一轮
        if (refreshing) return
        refreshing = true
        Thread({
            val health = HealthProbe.fetch(paths.spec.healthUrl, 1500)
            // A cached value skips launching the node process.
            val node = nodeVersion ?: probeNodeVersion()?.also { nodeVersion = it }
            val dsh = dshVersion ?: readDshVersion()?.also { dshVersion = it }
            ui.post {
                // Cleared before the finishing check so the flag can never stay stuck.
                refreshing = false
                if (isFinishing || isDestroyed) return@post
                val unknown = getString(R.string.status_unknown)
                if (health != null) {
                    b.statusVersion.text = if (health.version.isBlank()) unknown
                    else "${health.version} · ${RuntimeAssets.label(BuildConfig.NATIVE_ABI)}"
                    val runner = health.runner.ifBlank { unknown }
                    // runnerAvailable is a nullable Boolean; null shows the runner name alone,
                    // without availability wording.
                    b.statusRunner.text = when (health.runnerAvailable) {
                        true -> getString(R.string.status_runner_available, runner)
                        false -> getString(R.string.status_runner_unavailable, runner)
                        null -> runner
                    }
                    val issue = health.runnerIssue
                    b.statusRunnerIssue.visibility =
                        if (issue.isNullOrBlank()) View.GONE else View.VISIBLE
                    b.statusRunnerIssue.text = issue.orEmpty()
                } else {
                    // 健康检查无结果：标注"未知"，下一轮 3s 后会再试。
                    b.statusVersion.text = unknown
                    b.statusRunner.text = unknown
                    b.statusRunnerIssue.visibility = View.GONE
                }
                b.statusNode.text = node ?: unknown
                b.statusDsh.text = dsh ?: unknown
            }
        }, "soulmirror-status-refresh").start()
    }

    private fun pill(tv: TextView, text: String, ok: Boolean) {
        tv.text = text
        tv.setBackgroundResource(if (ok) R.drawable.bg_pill_ok else R.drawable.bg_pill_err)
        tv.setTextColor(getColor(if (ok) R.color.sl_ok else R.color.sl_err))
    }

    private fun probeNodeVersion(): String? {
        if (!paths.nodeBin.exists()) return null
        return try {
            val p = ProcessBuilder(paths.nodeBin.absolutePath, "--version")
                .directory(paths.home).redirectErrorStream(true).apply {
                    // Removals run before putAll, so a key that is both removed and supplied by
                    // the spec ends up with the spec value.
                    for (r in paths.spec.environmentRemovals()) environment().remove(r)
                    environment().putAll(paths.spec.environment())
                }.start()
            // readText blocks until the output stream closes, so the 5 s timeout below only covers
            // the time after output ends.
            val out = p.inputStream.bufferedReader().use { it.readText() }.trim()
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly()
                return null
            }
            if (p.exitValue() == 0 && out.isNotEmpty())
                // stderr is merged, so only the last line is taken; for example "vX.Y.Z" becomes
                // "X.Y.Z". A non-zero exit or empty output gives null.
                out.lines().last().removePrefix("v") else null
        } catch (_: Exception) { null }
    }

    private fun readDshVersion(): String? {
        if (!paths.dshBundleJson.exists()) return null
        return try {
            // Returns the "dsh" entry of the bundle JSON; any read or parse error gives null.
            MiniJson.str(MiniJson.parseObject(paths.dshBundleJson.readText()), "dsh")
        } catch (_: Exception) { null }
    }
}

/** 请求本应用的电池优化豁免；状态页与主界面的“后台保活”共用。 */
internal fun Activity.openBatterySettings() {
    try {
        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:$packageName")))
    } catch (_: Exception) {
        // Falls back to the general battery optimization list when the per-package request cannot
        // be started; if that fails too, nothing happens.
        try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Exception) { }
    }
}
