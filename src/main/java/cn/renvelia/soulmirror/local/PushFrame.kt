package cn.renvelia.soulmirror.local

/**
 * 一条推送帧（`type=notify` 的 JSON 载荷）的解析结果，以及该怎么呈现它的判定。
 *
 * - **分流**：`kind == "chat"` 的推送带会话 tag（见 [tag]）；帧里没给 `kind` 时按深链落点归类（见 [kindOf]）
 * - **补发**：`replay` 的推送超过 [REPLAY_SOUND_MS] 只静默出通知，超过 [REPLAY_DROP_MS] 直接丢弃
 * - **误通知抑制**：深链落点就是当前可见的会话时不弹通知（见 [Alert.SKIP]）
 */
data class PushFrame(
    val title: String,
    val body: String,
    val url: String,
    val ts: Long,
    val kind: String,
    val replay: Boolean,
) {
    /** chat 推送的会话路由（作通知 tag）；非 chat 为 null */
    val tag: String? get() = if (isChat) routeOf(url) else null

    val isChat: Boolean get() = kind == KIND_CHAT

    /** 怎么呈现这条推送；[visibleRoute] 是当前可见页的路由。 */
    fun alert(nowMs: Long, visibleRoute: String?): Alert = when {
        // 深链落点就是当前可见的页面 → 不弹通知（消息已经在眼前）。
        visibleRoute != null && routeOf(url) == visibleRoute -> Alert.SKIP
        // Only replay frames are aged; a live push always sounds, whatever its ts.
        !replay -> Alert.SOUND
        // The drop check must precede the silent one, since REPLAY_DROP_MS is longer. A replay 3 h
        // old is 10,800,000 ms, between 120,000 and 86,400,000, so it is SILENT.
        nowMs - ts > REPLAY_DROP_MS -> Alert.SKIP
        nowMs - ts > REPLAY_SOUND_MS -> Alert.SILENT
        else -> Alert.SOUND
    }

    enum class Alert { SOUND, SILENT, SKIP }

    companion object {
        const val KIND_CHAT = "chat"
        const val KIND_SYSTEM = "system"

        /** 补发推送超 2 分钟 → 出通知但静默 */
        const val REPLAY_SOUND_MS = 2 * 60 * 1000L

        /** 补发推送超 24h → 整条丢 */
        const val REPLAY_DROP_MS = 24 * 60 * 60 * 1000L

        /** 解析 `{"type":"notify",...}`；JSON 非法或 type 非 notify → null */
        fun parse(text: String): PushFrame? {
            // Only IllegalArgumentException becomes null; any other exception from parsing
            // propagates.
            val o = try { MiniJson.parseObject(text) } catch (_: IllegalArgumentException) { return null }
            if (MiniJson.str(o, "type") != "notify") return null
            val url = MiniJson.str(o, "url").orEmpty()
            // A non-blank kind in the frame wins; a missing or blank one is derived from the url.
            val kind = MiniJson.str(o, "kind").orEmpty().ifBlank { kindOf(url) }
            return PushFrame(
                title = MiniJson.str(o, "title").orEmpty(),
                body = MiniJson.str(o, "body").orEmpty(),
                url = url,
                ts = (o["ts"] as? Number)?.toLong() ?: 0L,
                kind = kind,
                replay = MiniJson.bool(o, "replay") ?: false,
            )
        }

        /** 按深链落点归类：路由以 `/chat` 开头 → chat；其余 → system */
        fun kindOf(url: String): String = if (routeOf(url)?.startsWith("/chat") == true) KIND_CHAT else KIND_SYSTEM

        /**
         * 取深链 URL 的 hash 段作路由（去掉 `?` 之后的查询）；`/a2a/chat/<id>` 归一为 `/chat/<id>`。
         * url 为 null、无 `#` 或 hash 段为空 → null。
         */
        fun routeOf(url: String?): String? {
            if (url == null) return null
            // Example: "x#/a2a/chat/42?a=1" gives hash "/a2a/chat/42", and then route "/chat/42".
            val hash = url.substringAfter('#', "").substringBefore('?')
            if (hash.isEmpty()) return null
            return if (hash.startsWith("/a2a/chat/")) "/chat/" + hash.removePrefix("/a2a/chat/") else hash
        }

        /**
         * 推送里的落点 → 面板上可打开的绝对 URL。
         * 绝对 URL（http/https）原样返回；空或 `/` → `/index.html`；`/#...` → `/index.html#...`；
         * 其余相对落点补上前导 `/` 后拼到 panelUrl 之后。
         */
        fun panelTarget(panelUrl: String, url: String): String {
            // Trailing slashes are trimmed because every fragment starts with "/", which avoids
            // "//".
            val base = panelUrl.trimEnd('/')
            if (url.startsWith("http://") || url.startsWith("https://")) return url
            val fragment = when {
                url.isBlank() || url == "/" -> "/index.html"
                // Example: "/#/chat/1" becomes "/index.html#/chat/1".
                url.startsWith("/#") -> "/index.html" + url.substring(1)
                url.startsWith("/") -> url
                else -> "/$url"
            }
            return base + fragment
        }

        /** 给 `evaluateJavascript` 用的 JS 字符串字面量（单引号，转义反斜杠/单引号/换行/行分隔符 + `<`→`\x3c` 防 `</script>` 闭合） */
        fun jsQuote(s: String): String = buildString {
            append('\'')
            for (c in s) when (c) {
                '\\' -> append("\\\\"); '\'' -> append("\\'"); '\n' -> append("\\n"); '\r' -> append("\\r")
                '<' -> append("\\x3c"); '\u2028' -> append("\\u2028"); '\u2029' -> append("\\u2029")
                else -> append(c)
            }
            append('\'')
        }
    }
}
