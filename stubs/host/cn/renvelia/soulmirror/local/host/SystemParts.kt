/*
 * STAND-IN for the parts of the Android system (and the device) that Robolectric does not play for this app:
 * where the installed APK's native libraries are (stubs/daemon), a location fix from the GPS, the permissions
 * the user granted, the WebView's description of a page request, and the JVM trusting the update stand-in's self-signed loopback certificate.
 * Used by StartApp; tests may call them too.
 */
package cn.renvelia.soulmirror.local.host

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.webkit.WebResourceRequest
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.Shadows.shadowOf

object SystemParts {

    /** The project folder (Surefire runs the forked JVM there and sets basedir). */
    val projectDir: File get() = File(System.getProperty("basedir") ?: ".").absoluteFile

    /** The package manager's answer for where the APK's native libraries were unpacked: the daemon stand-in. */
    fun nativeLibraryDir(app: Application, dir: File = File(projectDir, "stubs/daemon")) {
        app.applicationInfo.nativeLibraryDir = dir.absolutePath
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo?.nativeLibraryDir = dir.absolutePath
    }

    /** How the WebView describes a main-frame GET of [url] to the app's client; [gesture] when the user tapped a link. */
    fun mainFrameRequest(url: String, gesture: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The user said yes to the app's runtime permissions. */
    fun grantPermissions(app: Application, vararg perms: String) = shadowOf(app).grantPermissions(*perms)

    /** Location services on, GPS and network providers on. */
    fun locationOn(app: Application) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) lm.setProviderEnabled(p, true)
    }

    /** One GPS fix: given to every listener of the provider and kept as its last known location. */
    fun locationFix(app: Application, lat: Double = 31.2304, lon: Double = 121.4737, accuracyM: Float = 8f) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = accuracyM
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * Makes the update stand-in's certificate (the same openssl call it would make itself; it reuses the files)
     * in [tlsDir] and lets this JVM's HTTPS connections trust it.
     */
    fun trustStubTls(tlsDir: File) {
        val cert = File(tlsDir, "cert.pem")
        val key = File(tlsDir, "key.pem")
        if (!cert.isFile || !key.isFile) {
            tlsDir.mkdirs()
            val pb = ProcessBuilder(
                "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                "-keyout", key.path, "-out", cert.path, "-subj", "/CN=127.0.0.1",
                "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost",
            ).redirectErrorStream(true)
            pb.environment().remove("OPENSSL_CONF")
            val p = pb.start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "openssl failed: $out" }
        }
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("soulmirror-stub", cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        SSLContext.setDefault(ssl)
    }
}
