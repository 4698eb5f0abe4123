/*
 * Sends only center-type GETs (the "you" asks summary and center-scoped float state) to a
 * reachable center while node mode is on, and keeps every other request local. route filters with
 * isCenterGet, then either reuses the cached decision inside REFRESH_MS or calls decide, which
 * asks NodeMode and probes candidates through CenterLink.pickFirst. cached, at and lastNode are
 * written together under route's lock. failed drops the cache so the next matching request decides
 * again.
 */
package cn.renvelia.soulmirror.local

/**
 * 中枢类 GET 的路由决策：节点模式下把「你的」提问汇总与中枢范围的浮层状态转去可达中枢，
 * 其余请求一律照旧本端。决策结果缓存 [REFRESH_MS]。
 */
class FloatAsksRoute(
    private val status: () -> String?,
    private val `override`: () -> String?,
    private val probe: (String) -> Boolean,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    sealed class Route {
        /** 照旧本端（非节点或非中枢类 GET 的默认路） */
        object Local : Route()
        /** 转到中枢基址 */
        data class Center(val base: String) : Route()
        /** 节点模式但无可达中枢 */
        object Unreachable : Route()
    }

    /**
     * A null value forces a fresh decision; at holds the clock time when it was stored.
     */
    @Volatile private var cached: Route? = null
    @Volatile private var at = 0L
    /** 末次决策是否非本端（Center 或 Unreachable） */
    @Volatile private var lastNode = false

    companion object {
        /** 缓存窗口（ms） */
        const val REFRESH_MS = 60_000L

        /** 是否为需走中枢决策的 GET：汇总 pending 或中枢范围的浮层状态 */
        fun isCenterGet(path: String, method: String, query: String?): Boolean =
            isAsksGet(path, method) || isCenterRunningGet(path, method, query)

        /** GET `/api/float/state` 且查询串含 `scope=center` */
        fun isCenterRunningGet(path: String, method: String, query: String?): Boolean =
            method.equals("GET", ignoreCase = true) &&
                path == "/api/float/state" &&
                (query ?: "").split('&').any { it == "scope=center" }

        /** 事项编号形如 `ABC-123`（1~4 位字母、短横、1~20 位数字） */
        fun isMatterId(id: String): Boolean =
            Regex("^[A-Za-z]{1,4}-[0-9]{1,20}$").matches(id)

        /** `you` 汇总 pending 面 */
        fun isAsksGet(path: String, method: String): Boolean =
            method.equals("GET", ignoreCase = true) &&
                (path == "/api/matters/you" || path == "/api/matters/you/")
    }

    /**
     * 不在 [isCenterGet] 面内 → Local，不碰探活；否则按缓存（[REFRESH_MS] 内）或重新 [decide]。
     */
    @Synchronized
    fun route(
        path: String,
        method: String,
        query: String? = null,
    ): Route {
        // Non-center requests return before the cache or probe is touched, so they never refresh
        // or read a stale decision.
        if (!isCenterGet(path, method, query)) return Route.Local
        val now = clock()
        // With a decision made at 1000, a request at 60_999 reuses it and one at 61_000 decides
        // again.
        cached?.let { if (now - at < REFRESH_MS) return it }
        return decide().also {
            cached = it
            at = now
            // Both Center and Unreachable set lastNode to true, so node() stays true even when no
            // center answered.
            lastNode = it !is Route.Local
        }
    }

    /** 末次决策是否未走本端 */
    fun node(): Boolean = lastNode

    /** 缓存的决策为 [Route.Center] 时返回其基址，否则 null */
    fun centerBase(): String? = (cached as? Route.Center)?.base

    /** 拨测不通 → 清缓存，下次请求重算 */
    @Synchronized
    fun failed() { cached = null }

    /**
     * A throwing status becomes null and a throwing override becomes an empty string before
     * NodeMode sees them.
     */
    private fun decide(): Route {
        val n = NodeMode.decide(
            runCatching { status() }.getOrNull(),
            runCatching { `override`() }.getOrDefault(""),
        )
        // Probing is skipped entirely outside node mode.
        if (!n.node) return Route.Local
        val base = CenterLink.pickFirst(n.candidates, probe)
        // Unreachable is cached like Center, so it lasts the full window unless failed clears it.
        return if (base == null) Route.Unreachable else Route.Center(base)
    }
}
