/*
 * Installs the bundled runtime into app-private storage. install first checks that both archive
 * assets and the daemon binary exist. It then deletes the stamp and the old usr and dsh trees,
 * unpacks the bootstrap zip into usr and the dsh tar.gz under filesDir, and lays out the working
 * directories. The stamp is written last, and isUpToDate compares it with the runtime-id asset and
 * checks two key files, so a stamp exists only after every step succeeded. Failures surface as
 * InstallError.
 */
package cn.renvelia.soulmirror.local

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

/**
 * 运行时安装器：把 assets/ 的 bootstrap + dsh 解压到 App 私有目录。
 *
 * bootstrap 是 zip，用 java.util.zip 解；zip 中的 SYMLINKS.txt 记录符号链接
 * （java.util.zip 不保留符号链接），全部解完后据此重建。dsh 是 tar.gz，用平台
 * GZIPInputStream + [TarReader] 解，全程不出进程。
 */
class RuntimeInstaller(
    private val ctx: Context,
    private val paths: AppPaths,
) {
    /** 已落盘运行时的戳；文件缺失、读不出或为空 → null。 */
    fun installedStamp(): String? = try {
        // Any read failure, including a missing stamp file, yields null, as does a stamp that is
        // only whitespace.
        paths.runtimeStamp.readText().trim().ifEmpty { null }
    } catch (_: Exception) {
        null
    }

    fun currentRuntimeId(): String = try {
        // Only IOException is caught, and the id is trimmed, so a trailing newline in the asset
        // does not change it.
        ctx.assets.open(RUNTIME_ID_ASSET).bufferedReader().use { it.readText().trim() }
    } catch (_: IOException) {
        ""
    }

    /** 本次内置运行时应有的戳。 */
    fun expectedStamp(): String = RuntimeStamp.expected(currentRuntimeId())

    /**
     * 运行时已按当前内置版本装好：戳与当前 runtime-id 匹配，且 node 与
     * dsh 的 bundle.json 都在。
     */
    fun isUpToDate(): Boolean =
        RuntimeStamp.matches(installedStamp(), currentRuntimeId()) &&
            paths.nodeBin.exists() &&
            paths.dshBundleJson.exists()

    /** assets 中是否存在该文件。 */
    fun hasAsset(name: String): Boolean = try {
        // Opening and immediately closing the stream is the existence check; any IOException
        // counts as absent.
        ctx.assets.open(name).close()
        true
    } catch (_: IOException) {
        false
    }

    private fun openAsset(name: String): InputStream = try {
        ctx.assets.open(name)
    } catch (e: FileNotFoundException) {
        // Only a missing file becomes InstallError here; other IOExceptions propagate to install's
        // generic wrapper.
        throw InstallError(ctx.getString(R.string.err_missing_asset, name), e)
    }

    class InstallError(message: String, cause: Throwable? = null) : Exception(message, cause)

    /** 按阶段回报进度文本（在调用方线程里回调）。 */
    fun install(progress: (String) -> Unit) {
        // All preconditions are checked before anything is deleted, so a missing asset leaves the
        // existing installation untouched.
        for (a in listOf(BOOTSTRAP_ASSET, DSH_ASSET)) {
            if (!hasAsset(a)) {
                // 缺资源：带精简包标记时提示需要完整包，否则报缺失的资源名
                if (hasAsset(SLIM_MARKER_ASSET)) throw InstallError(ctx.getString(R.string.err_slim_needs_full, currentRuntimeId()))
                throw InstallError(ctx.getString(R.string.err_missing_asset, a))
            }
        }
        if (!paths.daemonBinary.exists()) {
            throw InstallError(ctx.getString(R.string.err_missing_daemon))
        }

        // 先撤戳、再重建：中途失败或进程被杀时戳已不在，下次不会把半成品当作已装好。
        paths.runtimeStamp.delete()

        // 干净重建：runtime/usr 带符号链接不能叠加解压，先整树删除；dsh 同样。
        // home 与配置不动，装完再 ensure 一次兜底。
        deleteTree(paths.usr)
        deleteTree(paths.dsh)

        // ensureLayout must follow extractDsh, because it creates the node link only when the dsh
        // directory exists.
        try {
            extractBootstrap(progress)
            extractDsh(progress)
            ensureLayout()
        } catch (e: InstallError) {
            // 保留带翻译的原始错误
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a failed symlink or a corrupt archive, is wrapped with
            // its class name and message, and the original is kept as the cause.
            throw InstallError(
                "解压运行时失败：${e.javaClass.simpleName}: ${e.message}",
                e,
            )
        }
        // 全部落盘后才写戳记：之前任何一步抛错，戳都不在。
        paths.runtimeStamp.writeText(expectedStamp())
        Log.i(TAG, "运行时安装完成 stamp=${expectedStamp()}")
    }

    /** 确保运行期目录存在；dsh 的 node 建成指向 usr 下 node 的 symlink。 */
    fun ensureLayout() {
        paths.home.mkdirs()
        paths.soulmirrorHome.mkdirs()
        paths.tmp.mkdirs()

        // 相对 symlink：dsh 的 node → ../usr/bin/node
        if (paths.dsh.isDirectory) {
            // replaceSymlink removes whatever is at the link path first, so a stale link or file
            // is replaced on every call.
            replaceSymlink("../usr/bin/node", paths.dshNodeLink)
        }
    }

    /** 首次安装时写入默认配置；配置已存在则不动。 */
    fun ensureConfig() {
        // An existing config file is left as is. Only a missing one is created, from
        // paths.spec.configYaml().
        if (paths.configYaml.exists()) return
        paths.soulmirrorHome.mkdirs()
        paths.configYaml.writeText(paths.spec.configYaml())
    }

    private fun extractBootstrap(progress: (String) -> Unit) {
        val usr = paths.usr
        usr.mkdirs()
        var count = 0
        var links: List<SymlinksFile.Entry> = emptyList()
        val buf = ByteArray(64 * 1024)
        // One 64 KiB copy buffer is reused for every entry, on top of a 256 KiB buffered asset
        // stream.
        ZipInputStream(openAsset(BOOTSTRAP_ASSET).buffered(256 * 1024)).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                val name = entry.name
                // SYMLINKS.txt is parsed in memory rather than written out. It may appear anywhere
                // in the zip, because links are created only after the loop.
                if (name == SymlinksFile.NAME) {
                    links = SymlinksFile.parse(String(zis.readBytes(), Charsets.UTF_8))
                    continue
                }
                val rel = SymlinksFile.normalizeRel(name)
                val out = File(usr, rel)
                if (entry.isDirectory) {
                    out.mkdirs()
                    // Directories get owner-only access. File entries also create their own parent
                    // directories, so the zip need not list directories.
                    chmod(out, 448) // 目录 0700
                    continue
                }
                out.parentFile?.mkdirs()
                FileOutputStream(out).use { fos ->
                    while (true) {
                        val n = zis.read(buf)
                        if (n < 0) break
                        fos.write(buf, 0, n)
                    }
                }
                // The mode comes from BootstrapRules by relative path; nothing is read from the
                // zip entry's attributes.
                chmod(out, BootstrapRules.modeFor(rel))
                // Progress is reported every 200 files, then once more with the final count after
                // the loop.
                if (++count % 200 == 0) {
                    progress(ctx.getString(R.string.setup_progress_files, count))
                }
            }
        }
        // 最后建符号链接（目标可能尚未解压完，全部解完再建最稳）
        for (l in links) {
            val out = File(usr, l.link)
            out.parentFile?.mkdirs()
            replaceSymlink(l.target, out)
        }
        progress(ctx.getString(R.string.setup_progress_files, count))
        Log.i(TAG, "bootstrap 解压完成：$count 个文件，${links.size} 条符号链接")
    }

    private fun extractDsh(progress: (String) -> Unit) {
        val base = paths.filesDir
        paths.dsh.mkdirs()
        var count = 0
        GZIPInputStream(openAsset(DSH_ASSET).buffered(256 * 1024), 64 * 1024).use { gz ->
            val tar = TarReader(gz)
            while (true) {
                val e = tar.next() ?: break
                // Entries land under filesDir, and dshRel nests any entry not already under dsh/
                // beneath it.
                val rel = dshRel(e.name)
                val out = File(base, rel)
                when {
                    e.isDirectory() -> out.mkdirs()
                    e.isSymlink() -> {
                        out.parentFile?.mkdirs()
                        replaceSymlink(e.linkName, out)
                    }
                    e.isHardlink() -> {
                        // A hard link becomes a copy of its source, which must already have been
                        // extracted earlier in the archive. The copy gets the entry's own mode.
                        val src = File(base, dshRel(e.linkName))
                        out.parentFile?.mkdirs()
                        src.copyTo(out, overwrite = true)
                        chmod(out, fileMode(e.mode))
                    }
                    e.isFile() -> {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { fos -> tar.copyTo(fos) }
                        chmod(out, fileMode(e.mode))
                        // Only regular files count toward progress, reported every 500;
                        // directories and links are not counted.
                        if (++count % 500 == 0) {
                            progress(ctx.getString(R.string.setup_progress_files, count))
                        }
                    }
                }
            }
        }
        progress(ctx.getString(R.string.setup_progress_files, count))
        Log.i(TAG, "dsh 运行时解压完成：$count 个文件")
    }

    private fun chmod(f: File, mode: Int) {
        try {
            Os.chmod(f.absolutePath, mode)
        } catch (e: ErrnoException) {
            Log.w(TAG, "chmod ${f.path} 失败: ${e.message}") // 非致命
        }
    }

    private fun replaceSymlink(target: String, link: File) {
        try {
            // Removal errors, including a missing path, are ignored; only a failure to create the
            // link is raised, as an IOException.
            Os.remove(link.absolutePath) // 可能是旧链接、旧文件或不存在
        } catch (_: ErrnoException) {
        }
        try {
            Os.symlink(target, link.absolutePath)
        } catch (e: ErrnoException) {
            throw IOException("建符号链接失败 ${link.path} -> $target: ${e.message}", e)
        }
    }

    /** tar 条目模式（如 0755 / 0644）→ 落地权限；保证 owner 可读写。 */
    private fun fileMode(m: Int): Int = (m and 0b111_111_111) or 0b110_000_000

    /** tar 条目名 → filesDir 下的相对路径；不在 dsh/ 下的补上前缀。 */
    private fun dshRel(name: String): String {
        val n = SymlinksFile.normalizeRel(name)
        // For example, "bin/x" becomes "dsh/bin/x", while "dsh" and "dsh/lib" stay as they are.
        return if (n == DSH_TOP_DIR || n == "$DSH_TOP_DIR/" || n.startsWith("$DSH_TOP_DIR/")) n else "$DSH_TOP_DIR/$n"
    }

    companion object {
        private const val TAG = "RuntimeInstaller"
        const val DSH_TOP_DIR = "dsh"
        const val RUNTIME_ID_ASSET = "runtime-id.txt"
        /** 精简包构建带有的标记文件。 */
        const val SLIM_MARKER_ASSET = "runtime-slim.txt"

        val BOOTSTRAP_ASSET = RuntimeAssets.bootstrap(BuildConfig.NATIVE_ABI)
        val DSH_ASSET = RuntimeAssets.dsh(BuildConfig.NATIVE_ABI)

        /** 递归删除。用 lstat，绝不穿过符号链接。 */
        fun deleteTree(f: File) {
            try {
                // lstat describes the link itself, so a symlink to a directory is removed as a
                // link and its target's contents are never visited.
                val st = Os.lstat(f.absolutePath)
                if (OsConstants.S_ISDIR(st.st_mode)) {
                    f.listFiles()?.forEach { deleteTree(it) }
                }
            } catch (_: ErrnoException) {
                // If lstat fails, the path is treated as absent and nothing is removed.
                return // 不存在
            }
            try {
                // Os.remove handles both a file and the now-empty directory; File.delete is the
                // fallback when it fails.
                Os.remove(f.absolutePath)
            } catch (_: ErrnoException) {
                f.delete()
            }
        }
    }
}
