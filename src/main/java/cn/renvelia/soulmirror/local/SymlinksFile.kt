/*
 * Parses the optional symlink list of a package into link-to-target entries. `parse` walks each
 * nonblank trimmed line and splits it at the one arrow separator. It checks that both sides are
 * nonempty and passes the link side through `normalizeRel`. Every failure is raised through `fail`
 * with the 1-based line number and the trimmed line.
 */
package cn.renvelia.soulmirror.local

/**
 * 素材包可选文件 SYMLINKS.txt 的解析。
 *
 * 每行一条，`target←./link`，含义 "link" → target。
 *
 * 约束（不符则抛出带行号与原行的消息）：
 *  - 分隔符有且仅有一个，两侧（去空白后）非空；
 *  - 链接路径为包内根相对，不允许绝对路径，不允许 `..`；
 *  - 目标为 tar 内路径（不规范化—— 它是符号链接的目标字面量，相对值亦允许）。
 * 空文本 = 不含软链接，返回空表。
 */
object SymlinksFile {

    const val NAME = "SYMLINKS.txt"
    const val SEP = "←"

    /** 一条软链接映射：link（包内根相对）→ target（tar 内路径，符号链接的目标字面量）。 */
    data class Entry(val target: String, val link: String)

    /** 解析 SYMLINKS.txt 全文（空行忽略），语法或安全性不符则抛清晰消息。 */
    fun parse(text: String): List<Entry> {
        val out = mutableListOf<Entry>()
        text.lineSequence().forEachIndexed { i, raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEachIndexed
            val idx = line.indexOf(SEP).let { j ->
                if (j < 0) fail(i + 1, "没有箭头分隔符", line)
                // 仅一个分隔符：之后不应再出现分隔符
                if (line.indexOf(SEP, j + 1) >= 0) fail(i + 1, "", line)
                j
            }
            val target = line.substring(0, idx).trim()
            // SEP is a single UTF-16 char, so idx + 1 starts right after it. For example
            // "a/b←./c/d" gives target "a/b" and link "./c/d", which normalizes to "c/d".
            val link = line.substring(idx + 1).trim()
            if (target.isEmpty()) fail(i + 1, "链接目标为空", line)
            if (link.isEmpty()) fail(i + 1, "链接路径为空", line)
            val safeLink = try {
                normalizeRel(link)
            } catch (e: IllegalArgumentException) {
                // `require` failures from `normalizeRel` are turned into `fail` calls so that
                // every error carries the line number. The elvis fallback keeps `why` non-null.
                fail(i + 1, e.message ?: "", line)
            }
            // target 不规范化：它是符号链接的目标字面量（相对值在包内亦成立）。
            out += Entry(target, safeLink)
        }
        return out
    }

    private fun fail(lineNo: Int, why: String, line: String): Nothing =
        throw IllegalArgumentException("SYMLINKS.txt 第 ${lineNo}${why}（应为 target←./link）：$line")

    /**
     * 包内根相对规范化：去 `./` 前缀；拒绝空、`.`、绝对路径与 `..`。
     */
    fun normalizeRel(path: String): String {
        var p = path.trim()
        // The loop strips repeated prefixes, so "././x" becomes "x", while a bare "./" ends up
        // empty and is rejected on the next line.
        while (p.startsWith("./")) p = p.substring(2)
        require(p.isNotEmpty() && p != ".") { "" }
        require(!p.startsWith("/")) { "不允许绝对路径：$path" }
        require(p.split('/').none { it == ".." }) { "路径越出根目录：$path" }
        return p
    }
}
