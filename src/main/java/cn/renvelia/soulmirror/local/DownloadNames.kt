/*
 * Works out a file name and a preview MIME for a download from its URL, Content-Disposition and
 * Content-Type. fileName tries the header forms, then the query and the path through the private
 * helpers, passes the winner through sanitize, and adds an extension only when the name has none.
 * Both fileName and viewMime read the one extension→MIME table, in opposite directions.
 * percentDecode is shared by the header, query and path parsing.
 */
package cn.renvelia.soulmirror.local

import java.io.ByteArrayOutputStream
import java.net.URI

/**
 * 下载文件的文件名 / 预览 MIME 判定。纯函数，零 Android 依赖。
 *
 * 命名 fallback 顺序：
 *   Content-Disposition filename*= → filename= → ?name= 查询参数 →
 *   URL 末段 → "download"；无扩展名按 Content-Type 兜一个。
 */
internal object DownloadNames {

    /** 扩展名 → 默认预览 MIME。 */
    private val extMime = mapOf(
        "pdf" to "application/pdf",
        "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
        "gif" to "image/gif", "webp" to "image/webp", "bmp" to "image/bmp",
        "txt" to "text/plain", "md" to "text/markdown", "csv" to "text/csv",
        "json" to "application/json",
        "doc" to "application/msword",
        "xls" to "application/vnd.ms-excel",
        "ppt" to "application/vnd.ms-powerpoint",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "zip" to "application/zip", "mp3" to "audio/mpeg", "mp4" to "video/mp4",
    )

    /**
     * 定文件名。优先级：Content-Disposition filename*= → filename=
     * → ?name= 查询参数 → URL 末段 → "download"。无扩展名时按 Content-Type 补兜底扩展名。
     */
    fun fileName(url: String, contentDisposition: String?, mime: String?): String {
        var name: String? = null
        val cd = contentDisposition.orEmpty()
        // Matches the charset'lang'value form and takes group 2. The charset is ignored, and
        // decoding is always UTF-8: `filename*=UTF-8''a%20b.pdf` gives "a b.pdf".
        val star = Regex("""filename\*\s*=\s*([^']*)'[^']*'([^;]+)""", RegexOption.IGNORE_CASE)
            .find(cd)
        if (star != null) name = percentDecode(star.groupValues[2].trim())
        if (name.isNullOrBlank()) {
            // 引号值内只禁裸 `"` 与反斜杠转义；无引号形式按分号/空白断句。
            val quoted = Regex("""filename\s*=\s*"((?:[^"\\]|\\.)*)"""", RegexOption.IGNORE_CASE)
                .find(cd)?.groupValues?.get(1)
                ?.replace(Regex("""\\(.)"""), "$1")
            // The quoted form wins when present. The unquoted form stops at a semicolon, a quote
            // or whitespace, so `filename=a b.txt` yields only "a".
            name = quoted ?: Regex("""filename\s*=\s*([^;"\s]+)""", RegexOption.IGNORE_CASE)
                .find(cd)?.groupValues?.get(1)
        }
        if (name.isNullOrBlank()) name = queryParam(url, "name")
        if (name.isNullOrBlank()) name = lastSegment(url)
        var n = sanitize(name ?: "")
        // Sanitizing can leave nothing, for example when the name is only dots.
        if (n.isEmpty()) n = "download"
        // Any dot counts as an extension, so "v1.2" is returned unchanged.
        if ('.' in n) return n
        // Reverse lookup after stripping parameters and lowercasing. "report" with
        // "application/pdf; charset=x" gives "report.pdf". For "image/jpeg" the first matching
        // entry in insertion order wins, which is "jpg".
        val ext = extMime.entries.firstOrNull { it.value == mime?.substringBefore(';')?.trim()?.lowercase() }?.key
        return if (ext != null) "$n.$ext" else n
    }

    /** 回退预览的 MIME：扩展名已知（非 apk）→ 扩展名 MIME；
     *  否则有可用的真 MIME 用真，否则 null。 */
    fun viewMime(name: String, serverMime: String?): String? {
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext == "apk") return null  // 绝不预览安装包
        // The table beats the server type, so "a.PDF" sent as octet-stream still previews as
        // application/pdf.
        extMime[ext]?.let { return it }
        val real = serverMime?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        return real.takeIf {
            it.isNotEmpty() && it != "application/octet-stream" &&
                "android.package-archive" !in it
        }
    }

    /** 文件名清洗与超长截断（保留扩展名）。 */
    fun sanitize(name: String): String {
        // Reserved and control characters become "_", then spaces and edge dots are trimmed:
        // "a/b?.txt" becomes "a_b_.txt".
        var n = name.replace(Regex("""[\\/:*?"<>|\x00-\x1f]"""), "_").trim().trim('.')
        if (n.length > 120) {
            val dot = n.lastIndexOf('.')
            // The extension is kept only if the dot is not the first character and the suffix, dot
            // included, is at most 10 chars. A 130-char name ending ".pdf" becomes 116 chars plus
            // ".pdf", which is 120.
            val ext = if (dot > 0 && n.length - dot <= 10) n.substring(dot) else ""
            n = n.substring(0, 120 - ext.length) + ext
        }
        return n
    }

    private fun queryParam(url: String, key: String): String? {
        // An unparsable URL gives null, and so does a URL with no query.
        val query = runCatching { URI(url).rawQuery }.getOrNull() ?: return null
        for (pair in query.split('&')) {
            val i = pair.indexOf('=')
            // Keys are compared undecoded, and the first match wins.
            if (i > 0 && pair.substring(0, i) == key) {
                // "+" becomes a space before decoding, so an encoded %2B still comes out as "+".
                return percentDecode(pair.substring(i + 1).replace('+', ' '))
            }
        }
        return null
    }

    private fun lastSegment(url: String): String? {
        val path = runCatching { URI(url).rawPath }.getOrNull() ?: return null
        // Trailing slashes are dropped, so "/files/doc/" yields "doc".
        val seg = path.trimEnd('/').substringAfterLast('/')
        return seg.ifEmpty { null }?.let { percentDecode(it) }
    }

    /** UTF-8 百分号解码（%XX 序列按字节回收，正确还原中文）。 */
    fun percentDecode(s: String): String {
        val out = ByteArrayOutputStream()
        val bytes = s.toByteArray(Charsets.UTF_8)
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i]
            // A "%" without two following hex digits is copied as a literal.
            if (b == '%'.code.toByte() && i + 2 < bytes.size) {
                val hex = String(bytes, i + 1, 2, Charsets.US_ASCII).toIntOrNull(16)
                if (hex != null) { out.write(hex); i += 3; continue }
            }
            out.write(b.toInt())
            i++
        }
        // Decoding the collected bytes together joins multibyte characters that were split across
        // several %XX escapes.
        return String(out.toByteArray(), Charsets.UTF_8)
    }
}
