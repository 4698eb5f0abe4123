package cn.renvelia.soulmirror.local

/**
 * The version stamp the runtime installer checks against the packaged
 * runtime. Pure logic without Android dependencies.
 *
 * format: `rt2|<runtimeId>`. A stamp in any other form never matches,
 * so such an install is redone.
 */
object RuntimeStamp {
    /**
     * Changing this prefix makes every existing stamp mismatch and forces a reinstall. Example: id
     * " a1 " expects "rt2|a1".
     */
    const val PREFIX = "rt2"

    /** Stamp value for the runtime baked into this build. */
    fun expected(runtimeId: String): String = "$PREFIX|${runtimeId.trim()}"

    /** True when [installed] (possibly null) is exactly this build's stamp. */
    fun matches(installed: String?, runtimeId: String): Boolean =
        installed != null && installed.trim() == expected(runtimeId)
}
