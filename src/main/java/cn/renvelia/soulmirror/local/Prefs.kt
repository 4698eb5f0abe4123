package cn.renvelia.soulmirror.local

import android.content.Context
import android.content.SharedPreferences

/** The app's preferences facade — one-time flags, the center-session token, the center-origin
 *  override, the location consent and the collector ingest cursors, in `soulmirror_local_prefs`.
 *  A thin typed wrapper over [android.content.SharedPreferences] so call sites name intent, not keys.
 *  SMS keeps its own `sms_ingest_cursor` key ([ingestCursor]/[setIngestCursor] route `android-sms` to it).
 *
 *  One-time flags:
 *  - [setupDone] — setup has been completed.
 *  - [batteryAsked] — the battery-optimization question has been asked.
 *  - [notifCheckArmed] — a notification self-check is armed.
 *  - [notifAsked] — the runtime notification prompt has been issued. */
object Prefs {
    private const val FILE = "soulmirror_local_prefs"
    private const val KEY_SETUP_DONE = "setup_done"
    private const val KEY_BATTERY_ASKED = "battery_asked"
    private const val KEY_NOTIF_ARMED = "notif_check_armed"
    private const val KEY_NOTIF_ASKED = "notif_asked"
    private const val KEY_SMS_CURSOR = "sms_ingest_cursor"
    private const val KEY_FLOAT_ASKED = "float_overlay_asked"
    private const val KEY_LOCATION_ALLOWED = "location_allowed"
    private const val KEY_CENTER_SESSION = "center_session"
    private const val KEY_CENTER_OVERRIDE = "center_override_debug"

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun setupDone(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_SETUP_DONE, false)
    fun setSetupDone(ctx: Context) = sp(ctx).edit().putBoolean(KEY_SETUP_DONE, true).apply()

    fun batteryAsked(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_BATTERY_ASKED, false)
    fun setBatteryAsked(ctx: Context) = sp(ctx).edit().putBoolean(KEY_BATTERY_ASKED, true).apply()

    fun notifCheckArmed(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_NOTIF_ARMED, false)
    fun armNotifCheck(ctx: Context) = sp(ctx).edit().putBoolean(KEY_NOTIF_ARMED, true).apply()

    fun notifAsked(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_NOTIF_ASKED, false)
    fun setNotifAsked(ctx: Context) = sp(ctx).edit().putBoolean(KEY_NOTIF_ASKED, true).apply()

    /** SMS ingest cursor in ms; 0 = start from the beginning. */
    fun smsCursor(ctx: Context): Long = sp(ctx).getLong(KEY_SMS_CURSOR, 0L)
    fun setSmsCursor(ctx: Context, ms: Long) = sp(ctx).edit().putLong(KEY_SMS_CURSOR, ms).apply()

    /** Per-collector ingest cursor, generalizing [smsCursor]; `android-sms` maps onto it, every other
     *  collector gets its own `ingest_cursor_<collector>` slot. 0 = unset. */
    fun ingestCursor(ctx: Context, collector: String): Long =
        if (collector == "android-sms") smsCursor(ctx)
        else sp(ctx).getLong("ingest_cursor_$collector", 0L)

    fun setIngestCursor(ctx: Context, collector: String, ms: Long) {
        if (collector == "android-sms") setSmsCursor(ctx, ms)
        else sp(ctx).edit().putLong("ingest_cursor_$collector", ms).apply()
    }

    /** Whether inbound-SMS notifications were found to be blocked. */
    fun smsNotifBlocked(ctx: Context): Boolean = sp(ctx).getBoolean("sms_notif_blocked", false)
    fun setSmsNotifBlocked(ctx: Context, v: Boolean) =
        sp(ctx).edit().putBoolean("sms_notif_blocked", v).apply()

    /** Last time (ms) the blocked-SMS-notification warning was shown. 0 = never. */
    fun smsNotifWarnedAt(ctx: Context): Long = sp(ctx).getLong("sms_notif_warned_at", 0L)
    fun setSmsNotifWarnedAt(ctx: Context, ms: Long) =
        sp(ctx).edit().putLong("sms_notif_warned_at", ms).apply()

    /** Whether the floating-overlay permission has been asked. */
    fun floatAsked(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_FLOAT_ASKED, false)
    fun setFloatAsked(ctx: Context) = sp(ctx).edit().putBoolean(KEY_FLOAT_ASKED, true).apply()

    /** Center session token; the page shim attaches it as the `X-SoulMirror-Session` header. */
    fun centerSession(ctx: Context): String = sp(ctx).getString(KEY_CENTER_SESSION, "") ?: ""
    fun setCenterSession(ctx: Context, tok: String) = sp(ctx).edit().putString(KEY_CENTER_SESSION, tok).apply()

    /** Debug override of the center origin; empty = no override. */
    fun centerOverride(ctx: Context): String = sp(ctx).getString(KEY_CENTER_OVERRIDE, "") ?: ""
    fun setCenterOverride(ctx: Context, url: String) = sp(ctx).edit().putString(KEY_CENTER_OVERRIDE, url).apply()

    /** Whether the user allowed location use. */
    fun locationAllowed(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_LOCATION_ALLOWED, false)
    fun setLocationAllowed(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_LOCATION_ALLOWED, on).apply()
}
