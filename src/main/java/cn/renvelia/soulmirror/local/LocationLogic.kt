/*
 * Answers a location request using pure logic with no Android dependency. It parses the request
 * frame into an id and a clamped wait, sizes the fix window, and lists the providers to subscribe.
 * While Fix readings come in, it decides when to stop waiting and picks the best one. The result
 * becomes a success or failure JSON reply built by hand. The usable() gate is shared by best,
 * shouldFinish and okJson, so a fix without a positive accuracy can never end the wait, win, or be
 * reported. Both replies escape their strings through q.
 */
package cn.renvelia.soulmirror.local

/**
 * 定位模块的**纯逻辑**（无 android 依赖，可单测）。
 *
 *  - **信封解析**：`location_request` 帧 → 请求（容错：非本类型 / 坏 JSON / 缺 id → null）；
 *  - **取最佳点**：在一批候选定位里选（新鲜优先，再比精度）；
 *  - **收尾**：何时停止等待（全部 provider 已答 / 有新鲜好点 / 首个定位后宽限期已过）；
 *  - **应答 JSON**：成功 / 失败（含原因码，绝不编造坐标）；
 *  - **失败归因**：没有可用定位时按权限、前后台状态给出原因码。
 */
object LocationLogic {
    /** brain 请求信封的 type 字段值。 */
    const val FRAME_TYPE = "location_request"

    /** 新鲜定位精度（米）不差于此值即可提前结束等待。 */
    const val GOOD_ACCURACY_M = 30f

    /** max_wait_ms 上限。 */
    const val MAX_WAIT_CAP_MS = 60_000L

    /** max_wait_ms 下限，也是定位窗口的最小值。 */
    const val MIN_DEADLINE_MS = 1_000L

    /** 拿到首个定位后，为等更精确的定位再宽限的时间。 */
    const val PRECISE_GRACE_MS = 4_000L

    /** provider 名（成功答案的 source 报真实来源）。 */
    const val PROVIDER_FUSED = "fused"
    const val PROVIDER_GPS = "gps"
    const val PROVIDER_NETWORK = "network"

    /** 失败原因码。 */
    const val REASON_BACKGROUND_BLOCKED = "background_blocked"
    const val REASON_DISABLED = "disabled"
    const val REASON_ERROR = "error"
    const val REASON_LOCATION_OFF = "location_off"
    /**
     * Returned only by failureWithoutFix, when a fix was seen but it had no usable accuracy.
     */
    const val REASON_NO_ACCURACY = "no_accuracy"
    const val REASON_NO_PERMISSION = "no_permission"
    const val REASON_TIMEOUT = "timeout"

    /** 从总预算里给回包留出的余量。 */
    const val REPLY_MARGIN_MS = 1_500L

    /** 入站请求帧的解析结果。 */
    data class Request(val id: String, val maxWaitMs: Long)

    /**
     * 解析 `location_request` 帧。**容错**：坏 JSON 或信封不是本类型 → null；缺 id → null
     *（无 id 无从关联应答，当作坏帧）。max_wait_ms 缺失或非数字 → 10s；clamp 到
     * [MIN_DEADLINE_MS, MAX_WAIT_CAP_MS]。
     */
    fun parseRequest(text: String): Request? {
        // Only IllegalArgumentException from the parser becomes null; any other exception reaches
        // the caller.
        val m = try { MiniJson.parseObject(text) } catch (_: IllegalArgumentException) { return null }
        if (MiniJson.str(m, "type") != FRAME_TYPE) return null
        // The id is trimmed, so a whitespace-only id like "  " becomes "" and the frame is
        // rejected.
        val id = MiniJson.str(m, "id")?.trim().orEmpty()
        if (id.isEmpty()) return null
        // A non-number value such as the string "5000" falls back to 10000, and a fraction like
        // 2500.9 truncates to 2500. The clamp then turns 200 into 1000 and 120000 into 60000.
        val raw = (m["max_wait_ms"] as? Number)?.toLong() ?: 10_000L
        return Request(id, raw.coerceIn(MIN_DEADLINE_MS, MAX_WAIT_CAP_MS))
    }

    /** 总预算里既给回包余量，也保证定位窗口不低于最小可用窗口。 */
    fun fixBudgetMs(maxWaitMs: Long): Long =
        (maxWaitMs - REPLY_MARGIN_MS).coerceAtLeast(MIN_DEADLINE_MS)

    /** 按开关列出要订阅的 provider；gps 只在有精确权限时使用。 */
    fun providers(
        fine: Boolean,
        fusedOn: Boolean,
        gpsOn: Boolean,
        networkOn: Boolean,
    ): List<String> {
        // 顺序 = 订阅顺序
        val out = ArrayList<String>(3)
        // The list can be empty when every switch is off. With fine=false and all switches on, gps
        // is skipped and the result is [fused, network].
        if (fusedOn) out.add(PROVIDER_FUSED)
        if (fine && gpsOn) out.add(PROVIDER_GPS)
        if (networkOn) out.add(PROVIDER_NETWORK)
        return out
    }

    // ---- 候选定位 + 选最佳 ----

    /**
     * 一次定位读数（与 android Location 解耦以便单测）。
     * @param accuracyM 半径米；null = 系统没给精度。**null 不等同于 0**（须走 no_accuracy）。
     * @param timeMs fix 的时刻，成功回包时作 fix_time_ms。
     * @param fresh 是否为本次请求新拿到的定位（而非缓存）。
     */
    data class Fix(
        val lat: Double,
        val lon: Double,
        val accuracyM: Float?,
        val timeMs: Long,
        val source: String,
        val fresh: Boolean,
    )

    /** 只有带正数且非 NaN 精度的定位才可用作答案。 */
    fun usable(f: Fix): Boolean = f.accuracyM != null && f.accuracyM > 0f && !f.accuracyM.isNaN()

    /** 在可用定位里选最佳：**新鲜优先 → 精度**。 */
    fun best(fixes: List<Fix>): Fix? =
        fixes.filter { usable(it) }
            .minWithOrNull(compareBy(
                { if (it.fresh) 0 else 1 },
                { it.accuracyM!! },
            ))

    /**
     * 是否停止等待：所有 provider 都已回答；或已有精度够好的新鲜定位；
     * 或首个定位到手后已过 [PRECISE_GRACE_MS]。
     */
    fun shouldFinish(
        fixes: List<Fix>,
        answered: Int,
        total: Int,
        nowMs: Long,
        firstFixAtMs: Long?,
    ): Boolean {
        // If total is 0, for example when providers() returned an empty list, this finishes at
        // once.
        if (answered >= total) return true
        // Exactly 30 m still counts as good. A cached fix never ends the wait early, however
        // accurate it is.
        if (fixes.any { usable(it) && it.fresh && it.accuracyM!! <= GOOD_ACCURACY_M }) return true
        // With the first fix at 1000 and now at 5000, 4000 >= 4000 finishes. While firstFixAtMs is
        // null, this rule never fires.
        return firstFixAtMs != null && nowMs - firstFixAtMs >= PRECISE_GRACE_MS
    }

    // ---- 应答 JSON（手拼）----

    /** 成功应答：回 fix 坐标 + 精度（永远带精度）+ 时刻 + source + 前后台 + 是否新鲜。 */
    fun okJson(id: String, fix: Fix, background: Boolean): String {
        // Throws IllegalArgumentException for a fix without a positive, non-NaN accuracy, so
        // callers pass a fix that came from best().
        require(usable(fix)) { "没有误差半径的定位不能当成功回报" }
        val sb = StringBuilder("{")
        sb.append("\"id\":").append(q(id))
        sb.append(",\"ok\":true")
        // The coordinates use Kotlin's Double string form, unquoted.
        sb.append(",\"lat\":").append(fix.lat)
        sb.append(",\"lon\":").append(fix.lon)
        // The require above guarantees accuracyM is non-null. Widening to Double writes 12.5f as
        // 12.5.
        sb.append(",\"accuracy_m\":").append(fix.accuracyM!!.toDouble())
        sb.append(",\"fix_time_ms\":").append(fix.timeMs)
        sb.append(",\"source\":").append(q(fix.source))
        sb.append(",\"background\":").append(background)
        sb.append(",\"fresh\":").append(fix.fresh)
        sb.append("}")
        return sb.toString()
    }

    /** 失败应答：[reason] 用本类 REASON_*，message 给人看。 */
    fun failJson(id: String, reason: String, message: String, background: Boolean): String =
        "{\"id\":${q(id)},\"ok\":false,\"reason\":${q(reason)},\"message\":${q(message)},\"background\":$background}"

    /** 转成带引号的 JSON 字符串字面量，转义引号、反斜杠和控制字符。 */
    fun q(s: String): String {
        val sb = StringBuilder("\"")
        // Non-ASCII characters pass through unescaped.
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c < ' ' -> sb.append(String.format("\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        return sb.append('"').toString()
    }

    /** best()==null 时的原因：区分无精度、权限、后台受限与超时；不编造定位。 */
    fun failureWithoutFix(
        securityError: Boolean,
        background: Boolean,
        backgroundAllowed: Boolean,
        sawFixWithoutAccuracy: Boolean = false,
    ): String =
        if (sawFixWithoutAccuracy) REASON_NO_ACCURACY
        else if (securityError) {
            // Precedence runs: a fix without accuracy wins first, then a security error
            // (no_permission in the foreground, background_blocked in the background). Otherwise
            // the result is timeout, unless the app is in the background and that is not allowed.
            // For example, background=true with backgroundAllowed=false gives background_blocked.
            if (!background) REASON_NO_PERMISSION else REASON_BACKGROUND_BLOCKED
        }
        else if (!background || backgroundAllowed) REASON_TIMEOUT
        else REASON_BACKGROUND_BLOCKED

    /** 开始定位前的检查：能确定失败时返回原因码，否则 null。 */
    fun precheck(
        enabled: Boolean,
        fine: Boolean,
        coarse: Boolean,
        servicesOn: Boolean,
        backgroundForbidden: Boolean = false,
    ): String? =
        when {
            // The order of checks sets priority: enabled but with no permission and services off
            // yields no_permission, not location_off.
            !enabled -> REASON_DISABLED
            !fine && !coarse -> REASON_NO_PERMISSION
            !servicesOn -> REASON_LOCATION_OFF
            backgroundForbidden -> REASON_BACKGROUND_BLOCKED
            else -> null
        }
}
