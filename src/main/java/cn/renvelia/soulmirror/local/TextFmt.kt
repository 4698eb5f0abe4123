/*
 * Formats a millisecond duration as Chinese day, hour, minute and second text. It keeps only the
 * largest nonzero unit and the unit just below it, truncated, so 90061000 ms gives 1天1小时.
 */
package cn.renvelia.soulmirror.local

/** 文案格式工具（纯逻辑）。 */
object TextFmt {

    /**
     * 把毫秒时长格式化为紧凑时间串（最多两个相邻单位，从最大单位起）。
     * 负值按 0 处理。
     */
    fun humanDuration(ms: Long): String {
        // Sub-second milliseconds are dropped, so 999 gives 0秒.
        val sec = if (ms < 0) 0L else ms / 1000
        val d = sec / 86400
        val h = (sec % 86400) / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        return when {
            d > 0 -> "${d}天${h}小时"
            h > 0 -> "${h}小时${m}分"
            m > 0 -> "${m}分${s}秒"
            else -> "${s}秒"
        }
    }
}
