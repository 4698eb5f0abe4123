/*
 * Fetches the local node's account status on each call, stores its pin timestamp and any announced
 * center device in holders the caller supplies, and returns the candidates chosen from that status
 * and the saved center override.
 */
package cn.renvelia.soulmirror.local

import java.util.concurrent.atomic.AtomicReference

// Reads the account status from the local node, remembers the pin timestamp and the
// expected center device, and yields the candidate center addresses.
internal class LinkCandidates(
    private val local: String,
    private val pinSince: AtomicReference<String>,
    private val activity: MainActivity,
    private val expectCenter: AtomicReference<String>,
) : () -> List<String> {
    override fun invoke(): List<String> {
        // The status request waits at most 2500 ms and sends a client header naming the Android
        // app.
        val status = HealthProbe.fetchRaw(
            "$local/api/account/status",
            2500,
            mapOf("X-SoulMirror-CLI" to "android-app"),
        )
        pinSince.set(CenterProbe.sinceOf(status))
        val decision = NodeMode.decide(status, Prefs.centerOverride(activity))
        // An empty center device leaves the earlier expectation in place instead of clearing it.
        if (decision.centerDevice.isNotEmpty()) {
            expectCenter.set(decision.centerDevice)
        }
        return decision.candidates
    }
}
