package cn.renvelia.soulmirror.local

/**
 * 极简 JSON 读取。纯函数，零 Android 依赖。
 *
 * 整段文本须为一个对象；对象 → Map（保序），数组 → List，整数 → Long，其余数 → Double。
 * 畸形文本或根不是对象 → IllegalArgumentException。
 */
object MiniJson {

    @Suppress("UNCHECKED_CAST")
    fun parseObject(text: String): Map<String, Any> {
        val p = Parser(text)
        p.ws()
        require(p.peek() == '{') { "JSON 根不是对象" }
        val o = p.value()
        p.ws()
        require(p.pos == text.length) { "JSON 第 ${p.pos} 位起有多余内容" }
        return o as Map<String, Any>
    }

    /** 仅当值是 JSON 字符串时返回它。 */
    fun str(map: Map<String, Any?>, key: String): String? = map[key] as? String

    /** 仅当值是 JSON 布尔时返回它（字符串 "true" 不算）。 */
    fun bool(map: Map<String, Any?>, key: String): Boolean? = map[key] as? Boolean

    private class Parser(private val s: String) {
        var pos = 0

        fun peek(): Char {
            require(pos < s.length) { "JSON 意外结束" }
            return s[pos]
        }

        fun ws() {
            while (pos < s.length && s[pos] in " \t\r\n") pos++
        }

        private fun expect(c: Char) {
            require(peek() == c) { "JSON 第 $pos 位应为 '$c'" }
            pos++
        }

        fun value(): Any? {
            ws()
            return when (val c = peek()) {
                '{' -> obj()
                '[' -> arr()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> {
                    require(c == '-' || c in '0'..'9') { "JSON 第 $pos 位非法字符 '$c'" }
                    number()
                }
            }
        }

        private fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            expect('{')
            ws()
            if (peek() == '}') { pos++; return m }
            while (true) {
                ws()
                val k = string()
                ws()
                expect(':')
                m[k] = value()
                ws()
                if (peek() == ',') pos++ else { expect('}'); return m }
            }
        }

        private fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            expect('[')
            ws()
            if (peek() == ']') { pos++; return l }
            while (true) {
                l.add(value())
                ws()
                if (peek() == ',') pos++ else { expect(']'); return l }
            }
        }

        private fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                val c = peek()
                pos++
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        val e = peek()
                        pos++
                        when (e) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                require(pos + 4 <= s.length) { "JSON 意外结束" }
                                sb.append(s.substring(pos, pos + 4).toInt(16).toChar())
                                pos += 4
                            }
                            else -> throw IllegalArgumentException("JSON 第 $pos 位非法转义 '\\$e'")
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun number(): Number {
            val start = pos
            while (pos < s.length && s[pos] in "+-.eE0123456789") pos++
            val t = s.substring(start, pos)
            // toLong/toDouble 的 NumberFormatException 即 IllegalArgumentException。
            return if (t.any { it in ".eE" }) t.toDouble() else t.toLongOrNull() ?: t.toDouble()
        }

        private fun word(w: String, v: Any?): Any? {
            require(s.startsWith(w, pos)) { "JSON 第 $pos 位非法字面量" }
            pos += w.length
            return v
        }
    }
}
