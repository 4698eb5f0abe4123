/*
 * Keeps ADB pairing alive on the ingest tick: off the main thread it asks the daemon for the ADB
 * state and, when paired but not connected, asks it to reconnect. Nothing happens when the daemon
 * does not answer.
 */
package cn.renvelia.soulmirror.local

import android.content.Context
import android.util.Log

/** ADB 配对保活。 */
object AdbPairing {
    private const val TAG = "AdbPairing"

    fun reconnectIfNeeded(ctx: Context) {
        val app = ctx.applicationContext
        Thread({
            try {
                val raw = HealthProbe.fetchRaw(AppPaths(app).spec.panelUrl.trimEnd('/') + "/api/adb/status") ?: return@Thread
                val st = MiniJson.parseObject(raw)
                if (MiniJson.bool(st, "paired") == true && MiniJson.bool(st, "connected") != true) {
                    Log.i(TAG, "ADB 已配对但没连上，请 daemon 重连 → HTTP ${postLocal(app, "/api/adb/reconnect", "{}")}")
                }
            } catch (e: Exception) {
                Log.i(TAG, "ADB 状态查不了: ${e.javaClass.simpleName}")
            }
        }, "soulmirror-adb").start()
    }
}
