/*
 * Stages files and text that other apps share into this app so that a local WebView page can pick
 * them up. urisOf pulls Uris out of the incoming Intent. accept copies each Uri into a private
 * directory under a random hex id, appends an entry to a JSON index, and records any shared text.
 * The page then calls hasPending and take to receive the entries, fetches file bytes through
 * intercept with the id in the request path, and calls done to delete a file and its entry. The
 * index is state that each call reads and rewrites whole, so the synchronized methods keep these
 * read-modify-write cycles from interleaving.
 */
package cn.renvelia.soulmirror.local

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 外部分享收件箱：把分享进来的文件暂存进应用私有目录，索引记在 pending.json，供本机 WebView 取用。
 * - 文件本体只在应用内部目录里，网页经 intercept 按 id 读取；
 * - 纯文本/链接也记进索引，网页 take() 取走后标记 taken。
 * 清理：每次收件前把超过 1 天的项和索引外的孤儿文件删掉。
 */
object ShareInbox {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; sweep keeps an entry only while now minus its "at" stays
     * below this.
     */
    private const val KEEP_MS = 24L * 3600 * 1000

    /** 单个文件上限；超了不收，记进 tooBig 告诉网页 */
    const val MAX_BYTES = 100L shl 20

    /** 文件取走路径前缀：后面跟 32 位十六进制 id */
    const val PATH_PREFIX = "/__sharein/"

    /**
     * added counts indexed files, failed counts own-data or unreadable Uris, tooBig holds the
     * cleaned names of files rejected for size, and text tells whether non-blank text was stored.
     */
    data class Result(val added: Int, val failed: Int, val tooBig: List<String>, val text: Boolean)

    /**
     * mkdirs runs on every call, so the index and the copies can be written without checking first
     * that the directory exists.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, "share-in").apply { mkdirs() }
    private fun indexFile(ctx: Context) = File(dir(ctx), "pending.json")

    /**
     * 从 Intent 里捞出所有 content:// 与 file:// Uri。
     * ACTION_SEND 带 EXTRA_STREAM；SEND_MULTIPLE 带多个 EXTRA_STREAM；
     * ACTION_VIEW 带 data——三路都捞。
     */
    fun urisOf(i: Intent?): List<Uri> {
        if (i == null) return emptyList()
        val list: List<Uri> = when (i.action) {
            Intent.ACTION_SEND_MULTIPLE -> streamList(i)
            Intent.ACTION_SEND -> listOfNotNull(streamExtra(i))
            Intent.ACTION_VIEW -> listOfNotNull(i.data)
            else -> emptyList()
        }
        // Any other scheme is dropped, for example an http data Uri delivered with ACTION_VIEW.
        return list.filter { it.scheme == "content" || it.scheme == "file" }
    }

    /**
     * API 33 and later use the typed overload; older releases cast, so a non-Uri extra yields null
     * and is skipped.
     */
    private fun streamExtra(i: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= 33) i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") (i.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri)

    private fun streamList(i: Intent): List<Uri> =
        (if (Build.VERSION.SDK_INT >= 33) i.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") i.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) ?: emptyList()

    /** 原名清洗：只留文件名（防路径穿越）、去控制符/系统文件名禁字，空名时按 MIME 扩展名兜底 */
    fun cleanName(raw: String?, mime: String?): String {
        // Example: "../x/a:b.txt" becomes "a:b.txt" after the separators are cut, and then
        // "ab.txt" once the banned character is removed.
        val base = (raw ?: "").substringAfterLast('/').substringAfterLast('\\')
        val n = buildString {
            for (c in base) {
                if (c.code < 32 || c in ":*?\"<>|") continue
                append(c)
            }
        }.trim()
        // "." and ".." are rejected as well, so a stripped name can never refer to a directory.
        // The fallback uses the MIME type's extension, or "bin" when MimeTypeMap knows none.
        if (n.isEmpty() || n == "." || n == "..") {
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime ?: "") ?: "bin"
            return "文件.$ext"
        }
        return n.take(120)
    }

    /** 收下 Uri 们 + 文本，复制进私有目录并记索引；返回落盘结果给页面提示 */
    @Synchronized
    fun accept(ctx: Context, uris: List<Uri>, text: String): Result {
        // Sweeping before load means arr starts from the pruned index, so expired entries are not
        // written back.
        sweep(ctx)
        val arr = load(ctx)
        var added = 0; var failed = 0
        val tooBig = mutableListOf<String>()
        val resolver = ctx.contentResolver
        for (uri in uris) {
            // Uris that point at this app's own data are counted as failed, not silently skipped.
            if (isOwnData(ctx, uri)) { failed++; continue }
            val mime = runCatching { resolver.getType(uri) }.getOrNull()
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                    if (!c.moveToFirst()) null else {
                        val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val si = c.getColumnIndex(OpenableColumns.SIZE)
                        val n = if (ni >= 0) c.getString(ni) else null
                        // The size is -1 when the provider has no SIZE column or reports it as
                        // null.
                        val s = if (si >= 0 && !c.isNull(si)) c.getLong(si) else -1L
                        n to s
                    }
                }
            }.getOrNull()
            // The provider's display name is preferred; otherwise the last path segment is used.
            val raw = name?.first ?: uri.lastPathSegment
            val view = cleanName(raw, mime)
            val size = name?.second ?: -1L
            // Only a reported size can reject a file before copying. A size of -1 passes here, and
            // the copy loop enforces the limit instead.
            if (size > MAX_BYTES) { tooBig.add(view); continue }
            // A UUID without dashes gives 32 lowercase hex characters, the only id form that done
            // and intercept accept.
            val id = UUID.randomUUID().toString().replace("-", "")
            val out = File(dir(ctx), id)
            val copied = try {
                resolver.openInputStream(uri)!!.use { inp ->
                    out.outputStream().use { fos ->
                        val buf = ByteArray(64 * 1024)
                        var n: Int; var total = 0L
                        while (inp.read(buf).also { n = it } >= 0) {
                            total += n
                            // The total is checked before the write, so the chunk that pushes it
                            // past 104,857,600 bytes is never written; the catch then deletes the
                            // partial file.
                            if (total > MAX_BYTES) throw IllegalStateException("too big")
                            fos.write(buf, 0, n)
                        }
                        total
                    }
                }
            } catch (e: Throwable) {
                out.delete()
                // -2 marks a size overflow, reported through tooBig. -1 marks any other failure,
                // including a null stream from openInputStream.
                if (e is IllegalStateException) { tooBig.add(view); -2L } else -1L
            }
            if (copied == -2L) continue
            if (copied < 0) { out.delete(); failed++; continue }
            arr.put(JSONObject().put("id", id).put("name", view).put("mime", mime ?: "")
                .put("size", copied).put("at", System.currentTimeMillis()))
            added++
        }
        val hasText = text.isNotBlank()
        // A text entry has an empty id and no file, so only sweep ever removes it. The text is cut
        // to 20,000 characters.
        if (hasText) arr.put(JSONObject().put("id", "").put("text", text.take(20000)).put("at", System.currentTimeMillis()))
        // An index that cannot be written loses every new entry, so none is reported as added.
        if (!save(ctx, arr)) return Result(0, failed + added, tooBig, false)
        return Result(added, failed, tooBig, hasText)
    }

    /** 有无未取走的项（文本项也算） */
    @Synchronized
    fun hasPending(ctx: Context): Boolean {
        val arr = load(ctx)
        // Text entries count as pending too.
        for (i in 0 until arr.length()) if (!arr.getJSONObject(i).optBoolean("taken")) return true
        return false
    }

    /** 把没取过的标记 taken 并返回给网页，文件仍留盘供 intercept 下载 */
    @Synchronized
    fun take(ctx: Context): String {
        val arr = load(ctx)
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            if (it.optBoolean("taken")) continue
            // Marking the entry in place and saving means each entry is handed out once. Its file
            // stays on disk until done or sweep removes it.
            it.put("taken", true)
            out.put(JSONObject().put("id", it.optString("id")).put("name", it.optString("name"))
                .put("mime", it.optString("mime")).put("size", it.optLong("size"))
                .also { o -> if (it.has("text")) o.put("text", it.optString("text")) })
        }
        save(ctx, arr)
        return out.toString()
    }

    /** 网页用完某个文件后删盘 + 去索引。id 只信合法格式 */
    @Synchronized
    fun done(ctx: Context, id: String) {
        // Anything but 32 lowercase hex characters is ignored, so the id cannot leave the
        // directory, and the empty id of text entries never matches.
        if (!Regex("[0-9a-f]{32}").matches(id)) return
        File(dir(ctx), id).delete()
        val arr = load(ctx)
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            // The index is rebuilt without the matching entry.
            if (it.optString("id") != id) out.put(it)
        }
        save(ctx, out)
    }

    /** 本机 WebView 取单个文件字节（只放白名单本机 host）；无此 id → 404 */
    fun intercept(ctx: Context, req: WebResourceRequest): WebResourceResponse? {
        val u = req.url ?: return null
        val path = u.path ?: return null
        // Returning null lets the WebView handle the request normally.
        if (!path.startsWith(PATH_PREFIX)) return null
        val host = u.host
        // Requests to any host outside the three listed local hosts are not served.
        if (host != "127.0.0.1" && host != "localhost" && host != "appassets.androidplatform.net") return null
        val id = path.removePrefix(PATH_PREFIX)
        val f = File(dir(ctx), id)
        // A malformed id or a missing file gets an empty 404 instead of null, so the request does
        // not fall through to the network.
        if (!Regex("[0-9a-f]{32}").matches(id) || !f.isFile) return WebResourceResponse(
            "text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream("".toByteArray(Charsets.UTF_8)))
        // no-store keeps the WebView from caching the bytes. The stream is opened here and read by
        // the WebView.
        return WebResourceResponse("application/octet-stream", null, 200, "OK",
            mapOf("Cache-Control" to "no-store", "Content-Length" to f.length().toString()),
            FileInputStream(f))
    }

    /** 收件前清理：超 24h 的索引项，以及索引里没有的孤儿盘文件删掉 */
    private fun sweep(ctx: Context) {
        val now = System.currentTimeMillis()
        val arr = load(ctx)
        val kept = JSONArray(); val keepIds = HashSet<String>()
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            // An entry without "at" reads as 0 and is dropped. Example: an entry 25 h old gives
            // 90,000,000 ≥ 86,400,000, so it is dropped.
            if (now - it.optLong("at") < KEEP_MS) { kept.put(it); keepIds.add(it.optString("id")) }
        }
        // Every file whose name is not a kept id is deleted. That covers copies of expired entries
        // and leftovers from interrupted copies.
        dir(ctx).listFiles()?.forEach { if (it.name != "pending.json" && it.name !in keepIds) it.delete() }
        save(ctx, kept)
    }

    /** 分享来的 Uri 是否指向本应用自己的数据（私有目录文件或本应用的 provider），这类不收 */
    private fun isOwnData(ctx: Context, uri: Uri): Boolean = runCatching {
        // Any exception makes getOrDefault return true, so a Uri that cannot be checked is treated
        // as own data and rejected.
        when (uri.scheme) {
            "file" -> {
                // canonicalFile resolves ".." and symlinks before the prefix comparison. A file
                // Uri with no path counts as own data.
                val p = File(uri.path ?: return true).canonicalFile
                val info = ctx.applicationInfo
                val roots = listOfNotNull(info.dataDir,
                    if (Build.VERSION.SDK_INT >= 24) info.deviceProtectedDataDir else null,
                    ctx.filesDir.parent)
                roots.any { p.startsWith(File(it).canonicalFile) }
            }
            "content" -> {
                val auth = uri.authority ?: return false
                // If the authority resolves to no provider, the null package name differs from
                // this app's, so the Uri is accepted.
                ctx.packageManager.resolveContentProvider(auth, 0)?.packageName == ctx.packageName
            }
            else -> false
        }
    }.getOrDefault(true)

    /**
     * A missing or malformed index file reads as an empty array.
     */
    private fun load(ctx: Context) = runCatching { JSONArray(indexFile(ctx).readText()) }.getOrDefault(JSONArray())
    /**
     * A write failure is not thrown but returned as false; the changes made in memory are lost.
     */
    private fun save(ctx: Context, a: JSONArray): Boolean = runCatching { indexFile(ctx).writeText(a.toString()) }.isSuccess
}
