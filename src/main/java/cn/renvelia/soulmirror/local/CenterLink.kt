/*
 * Keeps a current center base and re-selects it in the background by probing candidates in order,
 * where the first success wins. reprobe gates each round with a cooldown timestamp and an atomic
 * running flag, so only one round runs at a time on the injected runner. base changes, and
 * onChange fires, only when the winner differs from the current base.
 */
package cn.renvelia.soulmirror.local

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 本机 center 链路：在候选 base 中选出可用的一个，并在后台重判。
 *
 * 纯逻辑、无 Android 依赖（候选源、探测、回调、执行器、时钟均由调用方注入）：
 * - [pickFirst]：按候选顺序取首个 probe 为真的 base，probe 抛异常视为不可用；
 * - [reprobe]：把探测放到后台执行、带冷却与单飞保护；base 变化时经注入的 onChange 通知。
 */
class CenterLink(
    initial: String,
    private val candidatesNow: () -> List<String>,
    private val probe: (String) -> Boolean,
    private val onChange: (old: String, now: String, reason: String) -> Unit = { _, _, _ -> },
    private val runner: (Runnable) -> Unit = { r -> Thread(r, "sm-center-reprobe").start() },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    @Volatile
    var base: String = initial
        private set
    private val running = AtomicBoolean(false)
    @Volatile
    private var lastAt: Long = 0L

    /** 发起一次后台重判；minGapMs>0 则冷却内直接忽略；已有一轮在跑也忽略。返回是否已发起。 */
    fun reprobe(reason: String, minGapMs: Long = 0L): Boolean {
        val now = clock()
        // Cooldown example: with minGapMs=500 and lastAt=1000, a call at now=1300 is dropped
        // because 300 < 500.
        if (minGapMs > 0 && now - lastAt < minGapMs) return false
        // Only the caller that flips running from false to true starts a round.
        if (!running.compareAndSet(false, true)) return false
        // Set only once a round has started, so rejected calls don't extend the cooldown.
        lastAt = now
        runner(
            Runnable {
                try {
                    // 取候选失败或为空时，退回只探当前 base
                    val cands = runCatching { candidatesNow() }.getOrDefault(emptyList())
                    val list = cands.ifEmpty { listOf(base) }
                    // When no candidate answers, base stays unchanged.
                    val next = pickFirst(list, probe) ?: return@Runnable
                    val old = base
                    if (next != old) {
                        base = next
                        onChange(old, next, reason)
                    }
                } finally {
                    // Cleared even when an exception is thrown, so later calls are not blocked for
                    // good.
                    running.set(false)
                }
            },
        )
        return true
    }

    companion object {
        /** 按候选序取首个 probe 为真的 base（probe 抛异常视为假）；全无则 null。 */
        fun pickFirst(cands: List<String>, probe: (String) -> Boolean): String? =
            cands.firstOrNull { runCatching { probe(it) }.getOrDefault(false) }
    }
}
