/*
 * Names the location permissions. The foreground request asks for fine plus coarse, and the
 * manifest set adds the background permission to that pair.
 */
package cn.renvelia.soulmirror.local

import android.Manifest

/** 位置权限策略。 */
object LocationPolicy {
    /** 申请精确定位。 */
    const val PRECISE = true

    /** 申请后台定位。 */
    const val BACKGROUND = true

    const val PERM_FINE = Manifest.permission.ACCESS_FINE_LOCATION

    const val PERM_COARSE = Manifest.permission.ACCESS_COARSE_LOCATION

    const val PERM_BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION"

    fun foregroundPermissions(): Array<String> = arrayOf(PERM_FINE, PERM_COARSE)
    /**
     * Converting to a Set drops duplicates, leaving exactly three permission names.
     */
    fun manifestPermissions(): Set<String> = foregroundPermissions().toSet() + setOf(PERM_BACKGROUND)
}
