/*
 * STAND-IN for the kernel calls behind android.system.Os that Robolectric leaves as no-ops: symlink, readlink,
 * remove, chmod and an lstat that does not follow links (Robolectric's lstat is its stat). They act on the real
 * file system with java.nio, as the device's kernel would. Registered for every run in robolectric.properties.
 */
package cn.renvelia.soulmirror.local.host

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class HostLinux : ShadowLinux() {

    private fun <T> sys(call: String, body: () -> T): T = try {
        body()
    } catch (e: IOException) {
        throw ErrnoException(
            call,
            when (e) {
                is NoSuchFileException -> OsConstants.ENOENT
                is FileAlreadyExistsException -> OsConstants.EEXIST
                is DirectoryNotEmptyException -> OsConstants.ENOTEMPTY
                is AccessDeniedException -> OsConstants.EACCES
                else -> OsConstants.EIO
            },
        )
    }

    @Implementation
    fun symlink(oldPath: String, newPath: String) {
        sys("symlink") { Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath)) }
    }

    @Implementation
    fun readlink(path: String): String = sys("readlink") { Files.readSymbolicLink(Paths.get(path)).toString() }

    @Implementation
    fun remove(path: String) {
        sys("remove") { Files.delete(Paths.get(path)) }
    }

    @Implementation
    fun chmod(path: String, mode: Int) {
        // OWNER_READ, OWNER_WRITE, … OTHERS_EXECUTE are the mode bits 0400, 0200, … 0001
        val perms = PosixFilePermission.values().filterIndexed { i, _ -> mode and (1 shl (8 - i)) != 0 }.toSet()
        sys("chmod") { Files.setPosixFilePermissions(Paths.get(path), perms) }
    }

    @Implementation
    override fun lstat(path: String): StructStat = sys("lstat") {
        val p: Path = Paths.get(path)
        val a = Files.readAttributes(p, "unix:mode,ino,dev,nlink,uid,gid,size", LinkOption.NOFOLLOW_LINKS)
        val mtime = Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS).toMillis() / 1000
        StructStat(
            (a["dev"] as Long), (a["ino"] as Long), (a["mode"] as Int), (a["nlink"] as Int).toLong(),
            (a["uid"] as Int), (a["gid"] as Int), 0L, (a["size"] as Long), mtime, mtime, mtime, 4096L, 0L,
        )
    }
}
