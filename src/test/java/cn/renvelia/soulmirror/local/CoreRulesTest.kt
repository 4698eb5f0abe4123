/*
 * Plain JUnit tests, with no Android runtime, of pure parsing and formatting helpers: a small JSON
 * parser and the callers that read its maps, symlink-list parsing, a tar reader with PAX long
 * names, download file naming, duration text, the daemon's launch environment, and the script
 * injected in node mode. Each test feeds fixed inputs and compares exact outputs. The malformed
 * cases must throw IllegalArgumentException specifically; any other exception fails the test.
 */
package cn.renvelia.soulmirror.local

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CoreRulesTest {

    @Test
    fun jsonValuesAndMalformedText() {
        // Covers each escape form plus a negative integer, an exponent, and a nested array holding
        // an empty object. Integers come back as Long and 1e3 as Double.
        val o = MiniJson.parseObject(""" { "s":"a\"b\\c\/d\n\u00e9", "n":-12, "d":1e3, "l":[true,null,{}] } """)
        assertEquals("a\"b\\c/d\né", o["s"])
        assertEquals(-12L, o["n"])
        assertEquals(1000.0, o["d"])
        assertEquals(listOf(true, null, emptyMap<String, Any>()), o["l"])
        for (bad in listOf("", "[1]", """{"a":1} x""", """{"a":tru}""", """{"a":"\u12"}""", """{"a":1,}""", """{"a" 1}""")) {
            try { MiniJson.parseObject(bad); fail(bad) } catch (_: IllegalArgumentException) {}
        }
        // Callers: HealthInfo reads "ok"; a string "true" is no boolean; fractions truncate; malformed → null.
        val h = HealthInfo.parse("""{"ok":true,"version":"1.2","runner_available":"true"}""")!!
        assertTrue(h.ok)
        assertEquals("1.2", h.version)
        // The string "true" is not a boolean, so runnerAvailable stays null rather than failing
        // the whole parse.
        assertNull(h.runnerAvailable)
        assertNull(HealthInfo.parse("""{"ok":true"""))
        // The id is trimmed, and max_wait_ms 2500.9 truncates to 2500.
        assertEquals(LocationLogic.Request("r1", 2500L),
            LocationLogic.parseRequest("""{"type":"location_request","id":" r1 ","max_wait_ms":2500.9}"""))
        // This ts is beyond Int range, so it must survive as a Long.
        assertEquals(1700000000123L, PushFrame.parse("""{"type":"notify","ts":1700000000123}""")!!.ts)
        // A dismissed value that is a string does not count as dismissed, so the wizard is still
        // wanted.
        assertTrue(FirstRunGate.wizardFor("""{"exists":true,"dismissed":"true"}"""))
        // When the flag is true, onboarding.html is appended to the base URL.
        assertEquals("http://127.0.0.1:9090/onboarding.html", FirstRunGate.firstScreen("http://127.0.0.1:9090/", true))
    }

    @Test
    fun symlinkLinesAndDotDot() {
        // Lines split on ←, blank lines are skipped, and both sides are trimmed. The left side
        // keeps ../ as written, while the right side loses its leading ./.
        assertEquals(
            listOf(SymlinksFile.Entry("/usr/bin/node", "bin/node"), SymlinksFile.Entry("../lib/a.so", "lib/b.so")),
            SymlinksFile.parse("/usr/bin/node←./bin/node\n\n  ../lib/a.so ← lib/b.so \n"),
        )
        // Each of these is rejected: a right side that climbs above the root after normalising, an
        // absolute right side, a line with no arrow, a line with two arrows, and an empty left
        // side.
        for (bad in listOf("a←./x/../../y", "a←/abs", "no arrow", "a←b←c", "←./x")) {
            try { SymlinksFile.parse(bad); fail(bad) } catch (_: IllegalArgumentException) {}
        }
        // Only whole "." segments are dropped; ..b is an ordinary name, not a parent step.
        assertEquals("a/..b", SymlinksFile.normalizeRel("././a/..b"))
    }

    @Test
    fun paxNamedTarEntry() {
        // Builds a minimal 512-byte ustar header: name at offset 0, mode at 100, size as 11 octal
        // digits at 124, type flag at 156, and magic at 257.
        fun header(name: String, type: Char, size: Int) = ByteArray(512).also { h ->
            name.toByteArray().copyInto(h)
            "0000644".toByteArray().copyInto(h, 100)
            "%011o".format(size).toByteArray().copyInto(h, 124)
            h[156] = type.code.toByte()
            "ustar".toByteArray().copyInto(h, 257)
        }
        // Pads to the next 512-byte boundary, and the outer % 512 gives no padding for an exact
        // multiple. For example, the 3 bytes of abc get 509 zero bytes.
        fun padded(b: ByteArray) = b + ByteArray((512 - b.size % 512) % 512)
        // Each PAX record starts with its own total length in decimal, counting the digits and the
        // newline: 29 and 12 here, 41 bytes in all.
        val pax = "29 path=dsh/lib/very-long.js\n12 mtime=17\n".toByteArray()
        // A type-x PAX header, then the real entry whose short name the path record overrides,
        // then two zero blocks that end the archive.
        val tar = header("PaxHeaders/x", 'x', pax.size) + padded(pax) +
            header("short", '0', 3) + padded("abc".toByteArray()) + ByteArray(1024)
        val r = TarReader(ByteArrayInputStream(tar))
        // The x entry is consumed inside the reader, so the first entry returned is the file
        // carrying the long name.
        val e = r.next()!!
        assertEquals("dsh/lib/very-long.js", e.name)
        assertTrue(e.isFile())
        val out = ByteArrayOutputStream().also { r.copyTo(it) }
        assertEquals("abc", out.toString())
        // After the file data, the 1024 zero bytes mark the end of the archive, so next() returns
        // null.
        assertNull(r.next())
    }

    @Test
    fun downloadFileNames() {
        // A filename* parameter in RFC 5987 form is percent-decoded as UTF-8.
        assertEquals("报告.pdf", DownloadNames.fileName("https://h/dl", "attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.pdf", null))
        // A quoted filename is unescaped, and the quote character it contains becomes an
        // underscore.
        assertEquals("a_b.txt", DownloadNames.fileName("https://h/dl", "attachment; filename=\"a\\\"b.txt\"", null))
        // With no header, the name query parameter is used with + read as a space. The Word MIME
        // type supplies .docx, and its parameters are ignored.
        assertEquals("my file.docx", DownloadNames.fileName("https://h/get?id=1&name=my+file", null,
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document; charset=x"))
        // The trailing slash is skipped and the last path segment is percent-decoded.
        assertEquals("a b.md", DownloadNames.fileName("https://h/files/a%20b.md/", null, null))
        // With no usable path segment, the name falls back to download plus an extension taken
        // from the MIME type.
        assertEquals("download.txt", DownloadNames.fileName("https://h/", null, "text/plain"))
        // Spaces and dots are trimmed from both ends, and : becomes _.
        assertEquals("x_y", DownloadNames.sanitize(" ..x:y.. "))
        // A file extension wins when there is one; otherwise the given MIME type is used.
        assertEquals("image/webp", DownloadNames.viewMime("p.webp", null))
        assertEquals("image/png", DownloadNames.viewMime("noext", "image/png"))
    }

    @Test
    fun durations() {
        // Shows at most two units and drops smaller ones without rounding: 26 h 59 s gives 1 day 2
        // hours, and 61.999 s gives 1 minute 1 second.
        assertEquals("1天2小时", TextFmt.humanDuration(26 * 3_600_000L + 59_000))
        assertEquals("3小时5分", TextFmt.humanDuration((3 * 3600 + 5 * 60 + 9) * 1000L))
        assertEquals("1分1秒", TextFmt.humanDuration(61_999))
        // Negative input clamps to zero seconds.
        assertEquals("0秒", TextFmt.humanDuration(-5))
    }

    @Test
    fun launchEnvironment() {
        // A spec with a 480-minute offset, a blank fingerprint and a device name with padding
        // around it.
        val s = DaemonLaunchSpec("/d/files", "/d/lib", translated = true,
            zone = DaemonLaunchSpec.DeviceZone("Asia/Shanghai", 480), deviceFingerprint = " ", deviceName = " Pixel ")
        val env = s.environment()
        assertEquals("Asia/Shanghai", env["TZ"])
        assertEquals("480", env["SOULMIRROR_TZ_OFFSET"])
        // Every path derives from the files directory /d/files.
        assertEquals("/d/files/usr/bin:/system/bin", env["PATH"])
        assertEquals("/d/files/usr/lib", env[DaemonLaunchSpec.GUEST_LD_LIBRARY_PATH])
        assertEquals("/d/files/usr/tmp", env["TMPDIR"])
        assertEquals("/d/files/home/.soulmirror", env["SOULMIRROR_HOME"])
        // The device name is trimmed. A blank fingerprint leaves its variable out, and the map has
        // neither an empty key nor LD_LIBRARY_PATH.
        assertEquals("Pixel", env["SOULMIRROR_DEVICE_NAME"])
        assertFalse(env.containsKey("SOULMIRROR_DEVICE_FINGERPRINT") || env.containsKey("") ||
            env.containsKey(DaemonLaunchSpec.LD_LIBRARY_PATH))
        // LD_LIBRARY_PATH is listed for removal instead of being set.
        assertEquals(listOf(DaemonLaunchSpec.LD_LIBRARY_PATH), s.environmentRemovals())
        assertTrue(s.configYaml().contains("dsh_path: /d/files/dsh\n"))
        // The command runs libsoulmirror.so from the library directory with the argument start.
        assertEquals(listOf("/d/lib/libsoulmirror.so", "start"), s.command())
        // A blank zone id sets no TZ at all.
        assertFalse(DaemonLaunchSpec("/f", "/l", zone = DaemonLaunchSpec.DeviceZone(" ", 0)).environment().containsKey("TZ"))
    }

    @Test
    fun nodeShimScriptDeclaresWhatItReads() {
        assertEquals("\"a\\\"\\\\\\u003c/script>\\n\\r\\u2028\\u2029\\u0001\"",
            NodeShim.jsString("a\"\\</script>\n\r\u2028\u2029\u0001"))
        // Both base URLs lose their trailing slash when written into the script's variables.
        val js = NodeShim.script("https://c.example/", "http://127.0.0.1:9090/")
        assertTrue(js.contains("""var BASE="https://c.example",LOCAL="http://127.0.0.1:9090","""))
        // The script declares its two path lists, LP and SP, the session and device header names,
        // and the bridge object window.SoulMirrorLocal.
        assertTrue(js.contains(""",LP=["/api/auth/biometric/device-token/login","""))
        assertTrue(js.contains(""",SP=["/api/auth/login","""))
        assertTrue(js.contains(""",HDR="X-SoulMirror-Session",DEVHDR="X-SoulMirror-Device",B=window.SoulMirrorLocal;"""))
    }
}
