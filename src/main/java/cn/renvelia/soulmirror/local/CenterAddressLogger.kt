/*
 * Logs a change of center address and its reason at info level.
 */
package cn.renvelia.soulmirror.local

import android.util.Log

internal object CenterAddressLogger : (String, String, String) -> Unit {
    override fun invoke(old: String, new: String, reason: String) {
        Log.i("SoulMirror", "中心地址 $old → $new（$reason）")
    }
}
