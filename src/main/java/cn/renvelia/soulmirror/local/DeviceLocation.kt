/*
 * Answers one location_request frame on the main thread. A precheck failure is answered at once;
 * otherwise each provider from LocationLogic.providers is subscribed with its own listener, its
 * last known fix counted as not fresh, and fixes are collected until LocationLogic.shouldFinish or
 * the fix budget runs out. The ok or fail JSON is posted to the daemon from a throwaway thread
 * with the push-token header. "Background" means no screen of the app is in front.
 */
package cn.renvelia.soulmirror.local

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/** 定位请求执行器：取点、组应答、回给 daemon。 */
class DeviceLocation(private val ctx: Context) {

    private val main = Handler(Looper.getMainLooper())

    /** 主线程调用。 */
    fun handle(request: LocationLogic.Request) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val background = inBackground()
        val backgroundAllowed = granted(LocationPolicy.PERM_BACKGROUND)
        val fine = granted(LocationPolicy.PERM_FINE)
        LocationLogic.precheck(
            enabled = Prefs.locationAllowed(ctx),
            fine = fine,
            coarse = granted(LocationPolicy.PERM_COARSE),
            servicesOn = LocationManagerCompat.isLocationEnabled(lm),
            backgroundForbidden = background && !backgroundAllowed,
        )?.let { return reply(LocationLogic.failJson(request.id, it, "定位失败：$it", background)) }

        val providers = LocationLogic.providers(
            fine,
            lm.isProviderEnabled(LocationLogic.PROVIDER_FUSED),
            lm.isProviderEnabled(LocationLogic.PROVIDER_GPS),
            lm.isProviderEnabled(LocationLogic.PROVIDER_NETWORK),
        )
        Attempt(request, lm, providers.size, background, backgroundAllowed).start(providers)
    }

    private inner class Attempt(
        val req: LocationLogic.Request,
        val lm: LocationManager,
        val total: Int,
        val background: Boolean,
        val backgroundAllowed: Boolean,
    ) {
        val fixes = ArrayList<LocationLogic.Fix>()
        val answered = HashSet<String>()
        val subs = ArrayList<Sub>()
        var firstFixAt: Long? = null
        var securityError = false
        var done = false
        val check = Runnable { checkFinish() }
        val timeout = Runnable { finish() }

        fun start(providers: List<String>) {
            for (p in providers) {
                try {
                    lm.getLastKnownLocation(p)?.let { fixes.add(fixOf(it, p, fresh = false)) }
                    val s = Sub(p)
                    lm.requestLocationUpdates(p, 0L, 0f, s, Looper.getMainLooper())
                    subs.add(s)
                } catch (e: SecurityException) {
                    // 权限在途中被收回：这个 provider 算已答（答不了），归为权限错误。
                    securityError = true
                    answered.add(p)
                }
            }
            main.postDelayed(timeout, LocationLogic.fixBudgetMs(req.maxWaitMs))
            checkFinish()
        }

        fun onFix(loc: Location, p: String) {
            fixes.add(fixOf(loc, p, fresh = true))
            answered.add(p)
            if (firstFixAt == null) {
                firstFixAt = SystemClock.elapsedRealtime()
                // 首个定位后的宽限期到点再判一次，不必等下一个定位来触发。
                main.postDelayed(check, LocationLogic.PRECISE_GRACE_MS)
            }
            checkFinish()
        }

        fun checkFinish() {
            if (LocationLogic.shouldFinish(fixes, answered.size, total, SystemClock.elapsedRealtime(), firstFixAt)) finish()
        }

        fun finish() {
            if (done) return
            done = true
            main.removeCallbacks(timeout)
            main.removeCallbacks(check)
            for (s in subs) runCatching { lm.removeUpdates(s) }
            val best = LocationLogic.best(fixes)
            reply(
                if (best != null) LocationLogic.okJson(req.id, best, background)
                else LocationLogic.failureWithoutFix(securityError, background, backgroundAllowed, fixes.isNotEmpty())
                    .let { LocationLogic.failJson(req.id, it, "定位失败：$it", background) },
            )
        }

        /** 每个 provider 一个监听器：同一监听器再次 request 会顶掉前一个 provider 的订阅。 */
        inner class Sub(private val p: String) : LocationListener {
            override fun onLocationChanged(location: Location) = onFix(location, p)
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
    }

    private fun fixOf(loc: Location, p: String, fresh: Boolean) = LocationLogic.Fix(
        lat = loc.latitude,
        lon = loc.longitude,
        accuracyM = if (loc.hasAccuracy()) loc.accuracy else null,
        timeMs = loc.time,
        source = loc.provider ?: p,
        fresh = fresh,
    )

    private fun granted(perm: String) =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

    /** 本进程没有界面在最前即为后台（前台服务也算后台）。 */
    private fun inBackground(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    private fun reply(json: String) {
        val headers = PushToken.current?.let { mapOf(PushToken.HEADER to it) }.orEmpty()
        Thread({
            try {
                Log.i(TAG, "定位应答 → HTTP ${postLocal(ctx, "/api/push/location", json, headers)}")
            } catch (e: Exception) {
                Log.w(TAG, "定位应答发不出去: ${e.javaClass.simpleName}")
            }
        }, "soulmirror-location-reply").start()
    }

    private companion object {
        const val TAG = "DeviceLocation"
    }
}
