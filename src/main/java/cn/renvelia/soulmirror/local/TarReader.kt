/*
 * Reads an uncompressed tar stream in order, one 512-byte header block at a time. `next` first
 * skips whatever data and padding the previous entry left unread. It then consumes GNU L/K, PAX x
 * and global g metadata entries, carrying their names into the next real header. `remaining` and
 * `padding` track the current entry's unread bytes and its fill up to the block boundary. `copyTo`
 * drains them, and `readData`, `skipCurrent` and `skipPadding` reset them, so `copyTo` only makes
 * sense after `next` and once per entry.
 */
package cn.renvelia.soulmirror.local

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * 极简 tar 顺序读取器。
 *
 * 支持范围：无压缩的 ustar / PAX(pax) / GNU 长名字条目；
 * 目录 / 普通文件 / 符号链接 / 硬链接。每种条目处理：
 *  - 常规文件 `0`、旧式常规 `\0`：数据按 size 读出或跳过；
 *  - 目录 `5`、符号链接 `2`、硬链接 `1`：无数据（linkname 取自头部）；
 *  - GNU 长名字 `L`、长链接 `K`：读出真实路径，作用于下一条真实条目；
 *  - PAX 扩展头 `x`：仅解出 `path=` 覆盖项，作用于下一条真实条目；
 *  - 全零块：归档结束（读到即视为 EOF，不严格要求双块）。
 *
 * 调用约定：循环 [next] 直到 null；若条目是要保留的普通文件，随后立刻 [copyTo]；
 * 不读则下一次 [next] 自动跳过。
 */
class TarReader(private val input: InputStream) {

    private val block = ByteArray(BLOCK)
    /**
     * Unread data bytes of the current entry; this is zero for directories, symlinks and hard
     * links, and after `copyTo`.
     */
    private var remaining = 0L
    /**
     * Filler bytes after the data, up to the next 512-byte boundary.
     */
    private var padding = 0L

    class Entry(
        val name: String,
        val size: Long,
        val mode: Int,
        val type: Char,
        val linkName: String,
    ) {
        /**
         * A trailing slash marks a directory even when the type byte says regular file.
         */
        fun isDirectory(): Boolean = type == '5' || name.endsWith("/")
        fun isSymlink(): Boolean = type == '2'
        fun isHardlink(): Boolean = type == '1'
        /**
         * Type '7' also counts as a regular file, and the old-style NUL type arrives here as '0'
         * because `next` maps it.
         */
        fun isFile(): Boolean = !isDirectory() && (type == '0' || type == '7')
    }

    /** 下一个条目；null = 归档结束（或零块）。调用方负责用完 [copyTo] 消耗数据。 */
    fun next(): Entry? {
        // Without this skip, the next `readBlock` would read leftover file data as a header.
        skipCurrent()
        var longName: String? = null
        var longLink: String? = null
        var paxPath: String? = null
        while (true) {
            if (!readBlock()) return null
            // Any all-zero block ends the archive, and a second terminator block is not read.
            if (block.isZero()) return null
            val header = block
            val type = if (header[156] == 0.toByte()) '0' else header[156].toInt().toChar()
            // The offsets follow the ustar header layout: mode at 100, size at 124, type flag at
            // 156, link name at 157, magic at 257 and prefix at 345.
            val size = parseNumeric(header, 124, 12)
            val mode = parseNumeric(header, 100, 8).toInt()
            when (type) {
                'L' -> {
                    longName = String(readData(size), Charsets.UTF_8).trimEnd('\u0000')
                    continue
                }
                'K' -> {
                    longLink = String(readData(size), Charsets.UTF_8).trimEnd('\u0000')
                    continue
                }
                'x' -> {
                    // PAX 扩展：只取 path=；其余覆盖项（atime/mtime/linkpath…）忽略。
                    val body = String(readData(size), Charsets.UTF_8)
                    // If this PAX body has no path key, a path from an earlier PAX header in the
                    // same loop is kept.
                    paxPath = parsePaxPath(body) ?: paxPath
                    continue
                }
                'g' -> {
                    readData(size) // 全局扩展，跳过。
                    continue
                }
            }
            // A PAX path wins over a GNU long name. The 100-byte header name is used only when
            // neither exists, joined to a nonempty ustar prefix with a slash.
            var name = paxPath ?: longName
            if (name == null) {
                name = str(header, 0, 100)
                val ustar = str(header, 257, 6).startsWith("ustar")
                if (ustar) {
                    val prefix = str(header, 345, 155)
                    if (prefix.isNotEmpty()) name = "$prefix/$name"
                }
            }
            // A GNU long link replaces the header link name; a PAX linkpath is not applied.
            val linkName = longLink ?: str(header, 157, 100)
            // These types carry no data, so nothing is skipped for them, but Entry.size still
            // reports the header value.
            val dataSize = if (type == '5' || type == '2' || type == '1') 0L else size
            remaining = dataSize
            // For example, size 1000 gives 1000 % 512 = 488 and padding 24, while size 1024 gives
            // (512 - 0) % 512 = 0.
            padding = (BLOCK - dataSize % BLOCK) % BLOCK
            return Entry(name, size, mode, type, linkName)
        }
    }

    /** 把当前（普通文件）条目的数据抄到 [out]。 */
    fun copyTo(out: OutputStream) {
        val buf = ByteArray(64 * 1024)
        while (remaining > 0) {
            // The read never asks for more than is left, so the next header stays in the stream; a
            // short read just loops.
            val n = input.read(buf, 0, if (remaining < buf.size) remaining.toInt() else buf.size)
            if (n < 0) throw EOFException("$remaining")
            out.write(buf, 0, n)
            remaining -= n
        }
        skipPadding()
    }

    private fun readData(size: Long): ByteArray {
        // Metadata bodies above 1 MiB are refused before the buffer is allocated.
        if (size > 1024 * 1024) throw IOException("$size")
        val data = ByteArray(size.toInt())
        readFully(data, data.size)
        remaining = 0
        padding = (BLOCK - size % BLOCK) % BLOCK
        skipPadding()
        return data
    }

    private fun skipCurrent() {
        skipBytes(remaining)
        remaining = 0
        skipPadding()
    }

    private fun skipPadding() {
        skipBytes(padding)
        padding = 0
    }

    private fun skipBytes(count: Long) {
        var left = count
        while (left > 0) {
            // `skip` may return 0 without being at EOF, so reading one byte either makes progress
            // or reveals the end of the stream.
            val skipped = input.skip(left)
            if (skipped > 0) {
                left -= skipped
            } else {
                if (input.read() < 0) throw EOFException("")
                left--
            }
        }
    }

    private fun readBlock(): Boolean {
        var off = 0
        while (off < BLOCK) {
            val n = input.read(block, off, BLOCK - off)
            if (n < 0) {
                // EOF exactly at a block boundary is a normal end, while a partial header throws.
                if (off == 0) return false
                throw EOFException("")
            }
            off += n
        }
        return true
    }

    private fun readFully(buf: ByteArray, len: Int) {
        var off = 0
        while (off < len) {
            val n = input.read(buf, off, len - off)
            if (n < 0) throw EOFException("")
            off += n
        }
    }

    private fun str(buf: ByteArray, off: Int, len: Int): String {
        var end = off
        // A field ends at its first NUL byte or at its length, whichever comes first.
        while (end < off + len && buf[end] != 0.toByte()) end++
        return String(buf, off, end - off, Charsets.UTF_8)
    }

    /** ustar 数值字段：八进制 ASCII，或 GNU base-256（首字节高位为 1）。 */
    private fun parseNumeric(buf: ByteArray, off: Int, len: Int): Long {
        // A size field made of the flag byte 0x80, ten zero bytes and then 0x01 0x00 yields 256.
        if (buf[off].toInt() and 0xFF and 0x80 != 0) {
            // base-256：首字节仅作标志，其余字节按大端拼成数值。
            var v = 0L
            for (i in 1 until len) v = (v shl 8) or (buf[off + i].toLong() and 0xFF)
            return v
        }
        var v = 0L
        var started = false
        // Spaces or NULs before the first digit are skipped, while after a digit they stop the
        // scan, and any other byte stops it at once. For example "0000644 " gives 420.
        for (i in 0 until len) {
            val c = buf[off + i].toInt() and 0xFF
            if (c in '0'.code..'7'.code) {
                v = (v shl 3) or (c - '0'.code).toLong()
                started = true
            } else if (c == ' '.code || c == 0) {
                if (started) break
            } else break
        }
        return v
    }

    private fun ByteArray.isZero(): Boolean = all { it == 0.toByte() }

    companion object {
        private const val BLOCK = 512

        /** PAX 扩展体形如 `<decimalLen> <key>=<value>\n` 重复；取 `path` 键的值。 */
        fun parsePaxPath(body: String): String? {
            var pos = 0
            var path: String? = null
            while (pos < body.length) {
                val space = body.indexOf(' ', pos)
                // A missing space, a bad length or a record overrunning the body stops parsing and
                // returns the path found so far.
                if (space < 0) break
                // The length covers the whole record, digits, space and newline included, so "16
                // path=foo/bar\n" is 16 characters.
                val len = body.substring(pos, space).toIntOrNull() ?: break
                if (len <= 0) break
                val end = pos + len
                if (end > body.length) break
                val record = body.substring(space + 1, end) // "key=value\n"
                val eq = record.indexOf('=')
                if (eq > 0) {
                    val key = record.substring(0, eq)
                    val value = record.substring(eq + 1).trimEnd('\n')
                    // A later path record overrides an earlier one.
                    if (key == "path") path = value
                }
                pos = end
            }
            return path
        }
    }
}
