/*
 * Filters candidate center addresses by probing each one's health endpoint and checking the
 * expected center device and pin timestamp in the holders it shares.
 */
package cn.renvelia.soulmirror.local

import java.util.concurrent.atomic.AtomicReference

// A candidate is accepted only if its health reports the expected center and the probe confirms the pin.
internal class CenterCheck(
    private val expectCenter: AtomicReference<String>,
    private val pinSince: AtomicReference<String>,
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        val health = HealthProbe.fetchRaw(
            "$it/api/health",
            2000,
        )
        // Because of the short-circuit, the pin is only confirmed when the health check passes.
        return NodeMode.healthIsCenter(health, expectCenter.get()) &&
            CenterProbe.confirms(it, pinSince.get())
    }
}
