/*
 * Detects whether the MIUI-specific notification-SMS app op is denied for this app, and reminds
 * the user to turn it on. blocked first checks MIUI system properties through a reflected
 * SystemProperties.get. It then reads the op mode through a reflected checkOpNoThrow and returns
 * true, false or null. plan combines that tri-state result with the previously stored state to
 * tell the caller what to persist, whether to warn and whether to rewind. maybeNotify throttles
 * through a timestamp in Prefs and posts a notification; tapping it opens the screen from
 * permEditorIntent, which is the permission editor or, failing that, the app details page.
 */
package cn.renvelia.soulmirror.local

import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * MIUI 单独管理的「通知类短信」权限（OP_NOTIFICATION_SMS）检测与提醒：
 *   - [blocked] 读这个开关的当前状态。
 *   - [maybeNotify] 发一条提醒通知，点击直达权限编辑页；用持久化的"上次提醒时间"去重，约 24h 最多一次。
 */
object MiuiSmsPerm {
    private const val TAG = "MiuiSmsPerm"
    private const val CHANNEL = "soulmirror_local_perm_v1"
    /**
     * Serves as both the notification id and the PendingIntent request code, so each new reminder
     * replaces the previous one instead of stacking.
     */
    private const val NOTIF_ID = 110_832

    /** MIUI「通知类短信」对应的 AppOps 编号。 */
    const val OP_NOTIFICATION_SMS = 10018

    /** 两次提醒之间至少间隔 24h。 */
    private const val NOTIFY_GAP_MS = 24L * 60 * 60 * 1000

    /** 给用户看的提示文案。 */
    const val BLOCKED_MSG = "读不到银行、阿里云这类「通知类短信」：在手机「设置 → 应用设置 → 应用管理 → 灵镜 → 应用权限」里把「通知类短信」打开"

    /**
     * 纯算法：当前探测结果 vs 之前是否拦截（[wasBlocked]）→ 该怎么落地。
     *   - null（探测不出）：沿用 [wasBlocked]，不回退、不提醒
     *   - true：提醒，记"已拦截"= true
     *   - false：不提醒；之前拦截过就回退，记"已允许"= false
     */
    fun plan(blocked: Boolean?, wasBlocked: Boolean): Plan = when (blocked) {
        // Example: blocked=null with wasBlocked=true gives rewind=false, warn=false,
        // nowBlocked=true, so a probe that cannot read the state never clears a stored block.
        null -> Plan(rewind = false, warn = false, nowBlocked = wasBlocked)
        true -> Plan(rewind = false, warn = true, nowBlocked = true)
        // Example: blocked=false with wasBlocked=true gives rewind=true; with wasBlocked=false
        // every field is false.
        false -> Plan(rewind = wasBlocked, warn = false, nowBlocked = false)
    }

    data class Plan(
        /** 之前拦截、现在已允许时为 true */
        val rewind: Boolean,
        /** 是否落一条提醒通知 */
        val warn: Boolean,
        /** 供调用方持久化的当前拦截状态 */
        val nowBlocked: Boolean,
    )

    /**
     * 返回 true=拦截（读不到通知类短信）、false=允许（非 MIUI 也算允许）、null=探测不出。
     * null 时调用方应当保持之前的判断，而不是翻转开关。
     */
    fun blocked(ctx: Context): Boolean? {
        if (!isMiui()) return false // 非 MIUI 不存在这个开关，等同允许
        return try {
            val mgr = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // 按 op 编号调用的 checkOpNoThrow 是隐藏 API，只能反射。
            val m = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow",
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
            )
            val mode = m.invoke(mgr, OP_NOTIFICATION_SMS, android.os.Process.myUid(), ctx.packageName) as Int
            // Any mode other than MODE_ALLOWED, such as ignored, errored or default, counts as
            // blocked.
            mode != AppOpsManager.MODE_ALLOWED
        } catch (t: Throwable) {
            Log.i(TAG, "查不了通知类短信权限", t)
            null
        }
    }

    /** 两个 MIUI / 小米系统版本属性任一非空就算 MIUI。 */
    private fun isMiui(): Boolean {
        val v1 = sysProp("ro.miui.ui.version.name")
        val v2 = sysProp("ro.mi.os.version.name")
        return v1.isNotEmpty() || v2.isNotEmpty()
    }

    /** android.os.SystemProperties.get(key) 的隐藏调用；反射失败返回空串。 */
    private fun sysProp(key: String): String = try {
        // Any reflection failure here yields an empty string, so isMiui becomes false and blocked
        // reports allowed rather than null.
        val c = Class.forName("android.os.SystemProperties")
        val m = c.getMethod("get", String::class.java)
        (m.invoke(null, key) as? String) ?: ""
    } catch (_: Throwable) {
        ""
    }

    /** MIUI 权限编辑页的入口 Intent（优先 APP_PERM_EDITOR，解析不到就回退系统应用详情页）。 */
    fun permEditorIntent(ctx: Context): Intent {
        val perm = Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", ctx.packageName)
        return if (perm.resolveActivity(ctx.packageManager) != null) perm
        else Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.packageName))
    }

    /** 落一条提醒通知（去重 + 24h 复提醒）。 */
    fun maybeNotify(ctx: Context) {
        val now = System.currentTimeMillis()
        // The timestamp is stored before the notification is built, so a failed or swallowed
        // notify still suppresses reminders for the next 24 hours.
        if (now - Prefs.smsNotifWarnedAt(ctx) < NOTIFY_GAP_MS) return
        Prefs.setSmsNotifWarnedAt(ctx, now)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "需要开的权限", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val perm = permEditorIntent(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT refreshes the intent inside an existing PendingIntent with the same
        // request code; FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val pi = PendingIntent.getActivity(ctx, NOTIF_ID, perm, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("灵镜读不到银行、阿里云这类短信")
            .setContentText("点这里打开「通知类短信」权限")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try { nm.notify(NOTIF_ID, n) } catch (_: Throwable) {}
    }
}
