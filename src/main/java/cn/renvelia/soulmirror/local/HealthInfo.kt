/*
 * Turns a health-check JSON body into a typed snapshot. parse returns null only when MiniJson
 * rejects the text with IllegalArgumentException.
 */
package cn.renvelia.soulmirror.local

/**
 * 健检 JSON 的解析后快照。parse 失败返回 null。
 */
data class HealthInfo(
    val ok: Boolean,
    val version: String,
    val runner: String,
    val runnerAvailable: Boolean?,
    val runnerIssue: String?,
    val uptime: String,
    val baseDir: String,
    val degraded: Boolean,
) {
    companion object {
        fun parse(json: String): HealthInfo? {
            val o = try {
                MiniJson.parseObject(json)
            } catch (_: IllegalArgumentException) {
                return null
            }
            // Missing fields fall back to false or "". runnerAvailable and runnerIssue stay null,
            // so callers can tell an absent value from a false one.
            return HealthInfo(
                ok = MiniJson.bool(o, "ok") ?: false,
                version = MiniJson.str(o, "version") ?: "",
                runner = MiniJson.str(o, "runner") ?: "",
                runnerAvailable = MiniJson.bool(o, "runner_available"),
                runnerIssue = MiniJson.str(o, "runner_issue"),
                uptime = MiniJson.str(o, "uptime") ?: "",
                baseDir = MiniJson.str(o, "base_dir") ?: "",
                degraded = MiniJson.bool(o, "degraded") ?: false,
            )
        }
    }
}
