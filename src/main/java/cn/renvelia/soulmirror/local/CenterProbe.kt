package cn.renvelia.soulmirror.local

import java.time.OffsetDateTime

/**
 * 判断某个 base 上跑的是否是"我们的" center：纯函数 + 单次 GET。
 *
 * 身份依据是状态 JSON 中钉住设备记录的 since 时间戳；health 只判存活。
 */
object CenterProbe {
    /** 从状态 JSON 的 pinned_device.since 取身份锚点；空、畸形或缺失时返回空串。 */
    fun sinceOf(statusJson: String?): String {
        if (statusJson.isNullOrBlank()) return ""
        val root =
            try {
                MiniJson.parseObject(statusJson)
            } catch (_: IllegalArgumentException) {
                return ""
            }
        val pinned = root["pinned_device"] as? Map<String, Any?> ?: return ""
        return MiniJson.str(pinned, "since")?.trim() ?: ""
    }

    /**
     * 解析 auth/status → 要求 `pinned.here == true`，且其 since 与期望值表示同一瞬时。
     * 任一输入为空或 JSON 畸形均为 false。
     */
    fun matches(authStatusJson: String?, since: String): Boolean {
        if (authStatusJson.isNullOrBlank() || since.isBlank()) return false
        val root =
            try {
                MiniJson.parseObject(authStatusJson)
            } catch (_: IllegalArgumentException) {
                return false
            }
        val pinned = root["pinned"] as? Map<String, Any?> ?: return false
        if (pinned["here"] != true) return false
        val got = MiniJson.str(pinned, "since").orEmpty()
        return sameInstant(got, since)
    }

    // 两个时间串比较：文本相同即相等；否则按 OffsetDateTime 解析后比较瞬时，
    // 任一端为空或无法解析 ⇒ false。
    fun sameInstant(a: String, b: String): Boolean {
        val x = a.trim()
        val y = b.trim()
        if (x.isEmpty() || y.isEmpty()) return false
        if (x == y) return true
        return try {
            OffsetDateTime.parse(x).toInstant() == OffsetDateTime.parse(y).toInstant()
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * 经 /api/auth/status 确认 base 上的 center 身份；期望 since 为空时不做身份比对，直接视为确认。
     */
    fun confirms(
        base: String,
        since: String,
        timeoutMs: Int = 2000,
    ): Boolean {
        if (since.isBlank()) return true
        return matches(HealthProbe.fetchRaw("${base.trimEnd('/')}/api/auth/status", timeoutMs), since)
    }

    /**
     * base 是否仍指向我们的 center：无期望 since 时只看 /api/health 是否有响应，
     * 否则经 /api/auth/status 比对身份。
     */
    fun isOurCenter(
        base: String,
        since: String,
        timeoutMs: Int = 2000,
    ): Boolean {
        val b = base.trimEnd('/')
        if (since.isBlank()) return HealthProbe.fetchRaw("$b/api/health", timeoutMs) != null
        return matches(HealthProbe.fetchRaw("$b/api/auth/status", timeoutMs), since)
    }
}
