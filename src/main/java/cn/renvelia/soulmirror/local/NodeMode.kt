/*
 * Turns a raw status JSON string into a decision about whether this phone runs as a node that
 * forwards to a center, and which base URLs to try. decide parses the string with MiniJson and
 * checks the role and the center_offline flag. It then builds candidates from center.lan and
 * center.tunnel through normalizeBase and attaches the device and center identities.
 * healthIsCenter is the matching check on a center's health response: it compares the response's
 * device field with the centerDevice from the decision.
 */
package cn.renvelia.soulmirror.local

/**
 * 节点模式判定：根据 status 判断这台手机是不是节点、该连哪个 center。
 *
 * status 拿不到 / 解析不了 / 角色不是节点 / `center_offline=true` / 没有候选 → 一律回本地模式。
 */
object NodeMode {

    /**
     * [decide] 的判定结果。
     *
     * @property candidates 已 [normalizeBase] 过、已去重的 base URL 候选列表，调用方按顺序试。
     *   [decide] 返回 node=true 时必带非空 candidates。
     */
    data class Decision(
        val node: Boolean,
        val candidates: List<String>,
        val centerName: String = "",
        /** status.device.id：这台机自己的身份。 */
        val deviceId: String = "",
        /** status.center.device：转发目标那台 center 的身份。 */
        val centerDevice: String = "",
    ) {
        companion object {
            /**
             * Shared instance returned by every fallback path in decide.
             */
            val LOCAL = Decision(node = false, candidates = emptyList())
        }
    }

    /** 角色是不是节点（`role=node` 或 `role=frozen`）。 */
    fun isNodeRole(status: Map<String, Any>): Boolean {
        val role = MiniJson.str(status, "role") ?: return false
        return role == "node" || role == "frozen"
    }

    /** status.center.name，去掉首尾空白；拿不到返回 ""。 */
    fun centerName(status: Map<String, Any>): String {
        val center = status["center"] as? Map<String, Any> ?: return ""
        return MiniJson.str(center, "name")?.trim().orEmpty()
    }

    /**
     * 这台机的身份：`device` 是对象时取其 `id`，否则把 `device` 当裸字符串；拿不到返回 ""。
     */
    fun deviceId(status: Map<String, Any>): String {
        val device = status["device"] as? Map<String, Any>
        // If device is an object without an id, the result is empty; the bare string form is read
        // only when device is not an object.
        val raw = if (device != null) MiniJson.str(device, "id") else MiniJson.str(status, "device")
        return raw?.trim().orEmpty()
    }

    /** status.center.device——转发目标那台 center 的身份。 */
    fun centerDevice(status: Map<String, Any>): String =
        (status["center"] as? Map<String, Any>)?.let { MiniJson.str(it, "device") }?.trim().orEmpty()

    /**
     * 响应体是不是来自预期的 center：
     *  - body 为 null → false
     *  - expected 为空 → 不作判断，true
     *  - body 解析不了 → false
     *  - body 没带 `device` → true；带了就要与 expected 精确相等
     */
    fun healthIsCenter(body: String?, expected: String): Boolean {
        if (body == null) return false
        // An empty expectation returns true before any parsing, so even a malformed body passes.
        if (expected.isEmpty()) return true
        val map = try {
            MiniJson.parseObject(body)
        } catch (_: IllegalArgumentException) {
            return false
        }
        val deviceId = MiniJson.str(map, "device")?.trim().orEmpty()
        return deviceId.isEmpty() || deviceId == expected
    }

    /** center 节里的 lan、tunnel 依次规范化、去重，保持顺序。 */
    fun centerCandidates(status: Map<String, Any>): List<String> {
        val center = status["center"] as? Map<String, Any> ?: return emptyList()
        // The lan entry always comes before the tunnel entry; if both normalize to the same URL,
        // distinct keeps just one.
        return listOfNotNull(
            normalizeBase(MiniJson.str(center, "lan")),
            normalizeBase(MiniJson.str(center, "tunnel")),
        ).distinct()
    }

    /**
     * 候选 base URL 规范化：trim 后只收 `http`/`https`，去掉路径部分，端口原样保留；不合格返回 null。
     */
    fun normalizeBase(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        val m = Regex("^(https?)://([A-Za-z0-9.\\-]+|\\[[0-9A-Fa-f:]+\\])(:\\d{1,5})?(/.*)?$").matchEntire(s) ?: return null
        return "${m.groupValues[1]}://${m.groupValues[2]}${m.groupValues[3]}"
    }

    /**
     * 把 status 原始字符串判成 [Decision]。
     *
     * 解析失败 / 角色不是节点 / `center_offline=true` / 候选列表空 → 一律 [Decision.LOCAL]。
     *
     * @param statusJson status 对象原样字符串；null 或空白 = 本地。
     * @param override 手动指定的 center base。规范化后非空 → `{node=true, candidates=[它]}`，跳过自动判定。
     */
    fun decide(statusJson: String?, override: String? = null): Decision {
        // A usable override wins even when statusJson is null or describes a local phone, and the
        // result it returns carries no names or device ids.
        normalizeBase(override)?.let { return Decision(node = true, candidates = listOf(it)) }

        if (statusJson.isNullOrBlank()) return Decision.LOCAL
        val status = try {
            MiniJson.parseObject(statusJson)
        } catch (_: IllegalArgumentException) {
            return Decision.LOCAL
        }
        if (!isNodeRole(status)) return Decision.LOCAL
        // Only a JSON boolean true counts; a string such as "true" fails the as? cast and is
        // ignored.
        if ((status["center_offline"] as? Boolean) == true) return Decision.LOCAL

        val candidates = centerCandidates(status)
        if (candidates.isEmpty()) return Decision.LOCAL
        // The positional arguments fill centerName, deviceId and centerDevice in declaration
        // order.
        return Decision(node = true, candidates = candidates, centerName(status), deviceId(status), centerDevice(status))
    }
}
