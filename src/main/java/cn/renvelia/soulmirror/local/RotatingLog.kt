/*
 * Appends lines to one log file, moves it to a single ".1" generation once it grows past maxBytes,
 * and reads back the tail for display. The output stream opens lazily and is set to null whenever
 * rotation or close runs, so the next append reopens a fresh file; every writer goes through the
 * same lock.
 */
package cn.renvelia.soulmirror.local

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * 单文件滚动日志的写与读：文件超过 maxBytes 时重命名为 `.1`（覆盖上一代）再起新文件。
 *
 * 并发：[append]、[rotateIfNeeded]、[close] 都在 [lock] 上串行。
 *
 * 纯 `java.io`，可在 JVM 上测试。
 */
internal class RotatingLog(
    val file: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {
    private val lock = Any()
    private var out: OutputStream? = null

    /** 追加一行（换行收尾）。IO 失败静默吞掉 */
    fun append(line: String) {
        synchronized(lock) {
            try {
                rotateIfNeededLocked()
                val s = out ?: openLocked()
                s.write(line.toByteArray()); s.write('\n'.code); s.flush()
            } catch (_: IOException) {}
        }
    }

    /** 需要时滚动一次；返回是否真的滚动了 */
    fun rotateIfNeeded(): Boolean = synchronized(lock) { rotateIfNeededLocked() }

    fun close() {
        synchronized(lock) { try { out?.close() } catch (_: IOException) {} ; out = null }
    }

    private fun openLocked(): OutputStream {
        file.parentFile?.mkdirs()
        return FileOutputStream(file, true).also { out = it }
    }

    /** 单文件超 max → 重命名为 `.1`（覆盖上一代）起新；renameTo 失败兜底删原文件 */
    private fun rotateIfNeededLocked(): Boolean {
        // Size is checked before each write, so the file can exceed maxBytes by up to one line
        // before the next append rotates it.
        if (!file.exists() || file.length() <= maxBytes) return false
        try { out?.close() } catch (_: IOException) {}
        out = null
        val rotated = File(file.path + ".1")
        // renameTo may fail when the target already exists, so the previous generation is removed
        // first.
        rotated.delete()
        if (!file.renameTo(rotated)) file.delete()
        return true
    }

    companion object {
        const val DEFAULT_MAX_BYTES = 5L * 1024 * 1024

        /** 取文件尾部 ≤ [maxBytes] 字节解码（跳过被截断的首行）。文件不存在/读失败→"" */
        fun tail(file: File, maxBytes: Int): String {
            if (!file.exists()) return ""
            return try {
                RandomAccessFile(file, "r").use { raf ->
                    val size = raf.length()
                    // Example: size 20000 and maxBytes 16384 give a start of 3616 and a read of
                    // 16384 bytes; a smaller file is read whole from 0.
                    val from = (size - maxBytes).coerceAtLeast(0)
                    raf.seek(from)
                    val rawLen = (size - from).toInt()
                    val bytes = ByteArray(rawLen)
                    raf.readFully(bytes)
                    var text = String(bytes, charset = Charsets.UTF_8)
                    // 从文件中间开始读时首行不完整，丢掉开头到首个 '\n' 的部分
                    if (from > 0) {
                        val nl = text.indexOf('\n')
                        // If no newline is found, or it is the last character, the text is kept
                        // unchanged rather than emptied.
                        if (nl >= 0 && nl + 1 < text.length) text = text.substring(nl + 1)
                    }
                    text
                }
            } catch (_: IOException) { "" }
        }

        /** 尾部最后 [n] 行非空行 */
        fun lastLines(file: File, n: Int): List<String> =
            tail(file, 16 * 1024).lines().filter { it.isNotBlank() }
                .let { if (it.size > n) it.subList(it.size - n, it.size) else it }
    }
}
