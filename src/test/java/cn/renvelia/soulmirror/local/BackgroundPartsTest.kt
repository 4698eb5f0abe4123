/*
 * Runs three background jobs (update checking, SMS ingest with its blocked-notification branch,
 * and answers to location requests) against a local HTTP server bound on the daemon's port. up()
 * starts that server before each test. Each request it gets is queued as a Hit, and
 * /api/update/check answers with whatever checkReply holds at that moment. Tests drive the code by
 * idling Robolectric's main looper and joining the named worker threads it starts. They then read
 * the queue with awaitHit, or check notifications, files and Prefs. The update test also runs a
 * separate HTTPS server and swaps the JVM's default socket factory, which down() puts back.
 */
package cn.renvelia.soulmirror.local

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowSystemProperties

/** Updater, ProviderIngest (+ MIUI block) and DeviceLocation against a daemon stand-in on 127.0.0.1:9090. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BackgroundPartsTest {
    /**
     * One recorded request: the URI path, the body decoded as UTF-8, and the first
     * PushToken.HEADER value, which is null when the header is absent.
     */
    private class Hit(val path: String, val body: String, val token: String?)

    private val ctx = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * The server's handler thread fills this queue and awaitHit drains it on the test thread; the
     * blocking queue carries the hand-off between the two threads.
     */
    private val hits = LinkedBlockingQueue<Hit>()
    /**
     * Volatile because the handler thread reads it while the test thread reassigns it between
     * update rounds. The default is an empty JSON object.
     */
    @Volatile private var checkReply = "{}"
    /**
     * HttpServer.create binds at once, while the test instance is being built, so the daemon port
     * must be free for every test. up() starts the server and down() stops it.
     */
    private val daemon = HttpServer.create(InetSocketAddress("127.0.0.1", DaemonLaunchSpec.PORT), 0)
    private var https: HttpsServer? = null
    /**
     * Captured at construction so down() can restore the process-wide factory that serveHttps
     * replaces.
     */
    private val defaultSsl = HttpsURLConnection.getDefaultSSLSocketFactory()

    @Before
    fun up() {
        ctx.applicationInfo.nativeLibraryDir = ctx.filesDir.path   // AppPaths reads it; Robolectric leaves it null
        // A single context on / catches every path. The body is read before replying, and the
        // reply is 200 with an exact content length. Only the update-check path gets checkReply;
        // any other path gets {}.
        daemon.createContext("/") { ex ->
            hits.add(Hit(ex.requestURI.path, ex.requestBody.readBytes().decodeToString(), ex.requestHeaders.getFirst(PushToken.HEADER)))
            val out = (if (ex.requestURI.path == "/api/update/check") checkReply else "{}").toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.write(out); ex.close()
        }
        daemon.start()
    }

    @After
    fun down() {
        // stop(0) returns without waiting for exchanges in flight, which frees the port for the
        // next test's server.
        daemon.stop(0)
        https?.stop(0)
        // Needed because serveHttps changes the default for every HttpsURLConnection in the JVM,
        // not just for one test.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl)
    }

    /** Runs the main looper for [d], then waits for the worker threads named [name] it started. */
    private fun idleAndJoin(d: Duration, name: String) {
        // idleFor advances Robolectric's clock, so work scheduled minutes or hours ahead runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(d)
        // Looks up threads by name after idling and joins each with a 20 s bound. A worker that
        // has already finished is not among the live threads and is simply skipped.
        Thread.getAllStackTraces().keys.filter { it.name == name }.forEach { it.join(20_000) }
    }

    /**
     * Takes hits in arrival order and drops any with a different path until one matches. Dropped
     * hits are gone for later calls. Each poll waits up to 20 s, and a timeout raises
     * AssertionError naming the path.
     */
    private fun awaitHit(path: String): Hit {
        while (true) {
            val h = hits.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no $path")
            if (h.path == path) return h
        }
    }

    @Test
    fun newerUpdateNotifiesOnlyWhenVerified() {
        // The payload does not need to be a real package; the test only checks its hash, whether
        // the file is kept, and the notification.
        val apk = "not really an apk".toByteArray()
        val served = AtomicInteger()
        val port = serveHttps(apk, served)
        // Builds the check reply for one candidate, with url pointing at the loopback HTTPS server
        // and size set to the payload length. Only sha256 changes between rounds.
        fun check(sha: String) = """{"candidate":"99.0.0+build.7","desktop":{"available":true,""" +
            """"url":"https://127.0.0.1:$port/app.apk","sha256":"$sha","size":${apk.size}}}"""
        // First round: the assertions below expect exactly one download, no notification, and no
        // file left under cacheDir/updates.
        checkReply = check("0".repeat(64))
        Updater.startAuto(ctx)
        idleAndJoin(Duration.ofMinutes(2), "soulmirror-update")
        assertEquals(1, served.get())
        assertEquals(0, nm.allNotifications.size)
        assertFalse(File(ctx.cacheDir, "updates/soulmirror-update.apk").exists())

        // Second round: the payload's real SHA-256 in lowercase hex, two digits per byte, because
        // %02x formats a negative Byte as its unsigned value.
        checkReply = check(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        // No second startAuto call here; advancing six hours of looper time is what lets the next
        // automatic check run, and its worker thread is joined again.
        idleAndJoin(Duration.ofHours(6), "soulmirror-update")
        // single() also asserts that exactly one notification exists. Its content intent must open
        // the kept file through the updates content authority, with the package-archive MIME type.
        val intent = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://${ctx.packageName}.updates/updates/soulmirror-update.apk", intent.data.toString())
    }

    @Test
    fun ingestPostsSmsAfterCursorAndMovesIt() {
        // Registers SmsInbox under the sms authority and grants READ_SMS, so the ingest reads the
        // two fixed rows.
        Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_SMS)
        // A cursor of 1000 equals the old row's date. SmsInbox keeps only rows with date >
        // argument, so only the 2000 row passes.
        Prefs.setIngestCursor(ctx, "android-sms", 1000L)
        ProviderIngest.runNow(ctx)
        // Duration.ZERO still runs tasks that are already due; after that, the ingest thread is
        // joined.
        idleAndJoin(Duration.ZERO, "soulmirror-ingest")
        val body = awaitHit("/api/ingest/android-sms").body
        // The body must name the collector and carry the newer message with its quotes
        // JSON-escaped, and it must not contain the older row.
        assertTrue(body, body.contains("\"collector\":\"android-sms\"") && body.contains("\"body\":\"new \\\"one\\\"\""))
        assertFalse(body, body.contains("old one"))
        // The cursor moves to the date of the posted row: 1000 → 2000.
        assertEquals(2000L, Prefs.ingestCursor(ctx, "android-sms"))
    }

    @Test
    fun blockedMiuiWarnsOnceThenRewindsWhenAllowed() {
        // Sets the ro.miui.ui.version.name property so that the ingest takes its vendor-specific
        // branch.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V140")
        val ops = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        // Sets the MiuiSmsPerm op for this app's uid and package to mode m in the shadow
        // AppOpsManager.
        fun mode(m: Int) = ops.setMode(MiuiSmsPerm.OP_NOTIFICATION_SMS, Process.myUid(), ctx.packageName, m)
        mode(AppOpsManager.MODE_IGNORED)
        Prefs.setIngestCursor(ctx, "android-sms", 5000L)
        // Two runs while the op is ignored, yet only one notification is expected afterwards, so
        // the warning is posted only once. The block flag is kept in Prefs and the cursor stays at
        // 5000.
        repeat(2) { ProviderIngest.runNow(ctx); idleAndJoin(Duration.ZERO, "soulmirror-ingest") }
        assertEquals(1, nm.allNotifications.size)
        assertTrue(Prefs.smsNotifBlocked(ctx))
        assertEquals(5000L, Prefs.ingestCursor(ctx, "android-sms"))

        // Once the op is allowed, the next run clears the flag and resets the cursor to 0.
        mode(AppOpsManager.MODE_ALLOWED)
        ProviderIngest.runNow(ctx)
        idleAndJoin(Duration.ZERO, "soulmirror-ingest")
        assertFalse(Prefs.smsNotifBlocked(ctx))
        assertEquals(0L, Prefs.ingestCursor(ctx, "android-sms"))
    }

    @Test
    fun locationAnswersNoPermissionThenOkWithFix() {
        // Location sharing is on but no permission is granted yet, so request r1 must be answered
        // with reason no_permission.
        Prefs.setLocationAllowed(ctx, true)
        // rotate returns the new token, which the reply must carry in PushToken.HEADER.
        val token = PushToken.rotate()
        DeviceLocation(ctx).handle(LocationLogic.Request("r1", 5000L))
        val denied = awaitHit("/api/push/location")
        assertTrue(denied.body, denied.body.contains("\"id\":\"r1\",\"ok\":false,\"reason\":\"no_permission\""))
        assertEquals(token, denied.token)

        // Granting both location permissions and enabling location and the GPS provider lets
        // request r2 go on to wait for a fix, with the same 5000 ms max wait.
        shadowOf(ctx).grantPermissions(LocationPolicy.PERM_FINE, LocationPolicy.PERM_COARSE)
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        DeviceLocation(ctx).handle(LocationLogic.Request("r2", 5000L))
        // The fix is simulated only after handle(), so the answer depends on the listener update.
        // idle() then runs the main-looper callbacks that post that answer.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.25; longitude = 121.5; accuracy = 8f; time = 1234L
        })
        shadowOf(Looper.getMainLooper()).idle()
        val ok = awaitHit("/api/push/location").body
        // The fields are checked in order: id, ok, lat, lon, accuracy_m as a float, fix_time_ms
        // taken from Location.time, and source taken from the provider. The body must also end
        // with fresh true.
        assertTrue(ok, ok.startsWith("{\"id\":\"r2\",\"ok\":true,\"lat\":31.25,\"lon\":121.5,\"accuracy_m\":8.0,\"fix_time_ms\":1234,\"source\":\"gps\""))
        assertTrue(ok, ok.endsWith("\"fresh\":true}"))
    }

    /** Serves [bytes] over HTTPS on loopback with a fresh self-signed certificate that the JVM is told to trust. */
    private fun serveHttps(bytes: ByteArray, served: AtomicInteger): Int {
        // createTempFile only reserves a unique name. The file is deleted at once so that keytool
        // creates the store at that path instead of finding an empty file there.
        val ks = File.createTempFile("h3-ks", ".p12").apply { delete(); deleteOnExit() }
        val pw = "secret".toCharArray()
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "t",
            "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", ks.path, "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pw) }
        // The same store serves as both key material and trust anchors, so clients using this
        // context accept the server's own self-signed certificate.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        // Set process-wide so the updater's HttpsURLConnection calls pick it up; down() restores
        // the saved factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // Port 0 lets the system choose a free port, which is returned and placed in the check
        // reply's url.
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/app.apk") { ex ->
            served.incrementAndGet()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes); ex.close()
        }
        s.start()
        // Kept so that down() can stop it.
        https = s
        return s.address.port
    }

    /** content://sms/inbox with one SMS before the cursor and one after; honours the `date > ?` argument. */
    class SmsInbox : ContentProvider() {
        /**
         * Ignores the uri, projection, selection and order. Only the first selection argument is
         * used, read as a Long and compared with each row's date. A null argument array throws at
         * a!!.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("address", "body", "date")).apply {
                listOf(arrayOf<Any>("10086", "old one", 1000L), arrayOf<Any>("95555", "new \"one\"", 2000L))
                    .filter { it[2] as Long > a!![0].toLong() }.forEach { addRow(it) }
            }

        /**
         * The remaining operations do nothing; the tests only ever query.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
