package cn.renvelia.soulmirror.local

/**
 * 首启门禁决策。纯函数，零 Android 依赖。
 *
 * 由 onboarding 状态 JSON 定首次 URL：
 *   - 空、畸形或缺 exists → 普通面板页
 *   - exists=false → 向导
 *   - dismissed / all_done / first_run_done 任一为真 → 直接面板
 *   - 其余 → 向导
 */
internal object FirstRunGate {

    /** 向导页文件名。 */
    const val WIZARD_PATH = "onboarding.html"

    /**
     * 由 onboarding 状态 JSON 正文判是否进向导。
     * 解析失败/畸形 → false（退回普通面板页）。
     */
    fun wizardFor(json: String?): Boolean {
        if (json.isNullOrBlank()) return false
        val o = try {
            MiniJson.parseObject(json)
        } catch (_: IllegalArgumentException) {
            return false
        }
        val exists = MiniJson.bool(o, "exists") ?: return false
        if (!exists) return true
        val allDone = MiniJson.bool(o, "all_done") ?: false
        val dismissed = MiniJson.bool(o, "dismissed") ?: false
        val firstRunDone = MiniJson.bool(o, "first_run_done") ?: false
        return !(allDone || dismissed || firstRunDone)
    }

    /**
     * 首开页 URL：向导期落在向导页，否则为 panelUrl 原样。
     */
    fun firstScreen(panelUrl: String, wizard: Boolean): String =
        if (wizard) "${panelUrl.trimEnd('/')}/$WIZARD_PATH" else panelUrl
}
