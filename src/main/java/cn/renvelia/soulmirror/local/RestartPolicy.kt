/*
 * Turns the run time of each exit into the next restart delay. onExit updates the fast-exit streak
 * and the attempt counter, then asks delayFor for baseMs doubled that many times and capped at
 * maxMs. The two counters persist across calls until a run of at least fastExitMs, or reset,
 * clears them.
 */
package cn.renvelia.soulmirror.local

/**
 * 纯逻辑重启策略：按指数退避给出重启延迟。连续快退（< [fastExitMs]）达
 * [maxFastExits] 次 → 放弃。
 */
class RestartPolicy(
    private val baseMs: Long = 1000L,
    private val maxMs: Long = 60_000L,
    private val fastExitMs: Long = 30_000L,
    private val maxFastExits: Int = 5,
) {
    var attempt: Int = 0
        private set
    var consecutiveFastExits: Int = 0
        private set

    /** 连续崩溃太多次，放弃自动重启 */
    val gaveUp: Boolean get() = consecutiveFastExits >= maxFastExits

    /**
     * 退出后喂入本次运行时长，返回下次重启延迟；返回 null 表示不重启（已放弃）。
     */
    fun onExit(ranForMs: Long): Long? {
        if (ranForMs >= fastExitMs) {
            consecutiveFastExits = 0
            attempt = 0 // 曾稳定运行 ≥ fastExitMs，重置指数退避
        } else {
            consecutiveFastExits++
        }
        // With the defaults, the fifth consecutive exit under 30 s returns null, and gaveUp stays
        // true until a long run or reset.
        if (gaveUp) return null

        // The delay uses attempt before it is incremented, so the first restart after a reset
        // waits baseMs: 1000, then 2000, then 4000.
        val delay = delayFor(attempt)
        if (attempt < 30) attempt++ // 避免溢出；上限由 delayFor 夹到 maxMs
        return delay
    }

    /** baseMs * 2^n 指数退避，夹到 maxMs */
    fun delayFor(n: Int): Long {
        var d = baseMs
        for (i in 0 until n) {
            // Stopping once d reaches maxMs keeps large n from overflowing. With the defaults, n =
            // 6 doubles to 64000, which the return clamps to 60000.
            if (d >= maxMs) break
            d *= 2
        }
        return if (d > maxMs) maxMs else d
    }

    companion object {
        /** 后台进程请求重启时使用的退出码。 */
        const val RESTART_EXIT_CODE = 75

        fun isRestartRequest(exit: Int): Boolean = exit == RESTART_EXIT_CODE
    }

    /** 清零退避次数与快速退出计数 */
    fun reset() {
        attempt = 0
        consecutiveFastExits = 0
    }
}
