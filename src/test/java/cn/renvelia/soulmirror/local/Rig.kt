package cn.renvelia.soulmirror.local

import android.content.Intent
import android.os.Looper
import cn.renvelia.soulmirror.local.host.SystemParts
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The system's part for the tests that run a daemon child: where the binary lies, service starts, waiting. */
object Rig {
    val app get() = RuntimeEnvironment.getApplication()

    fun daemonIn(dir: File) = SystemParts.nativeLibraryDir(app, dir)

    /** A daemon binary in [dir] that runs [sh]. */
    fun script(dir: File, sh: String) = daemonIn(dir.also {
        File(it, "libsoulmirror.so").apply { writeText("#!/bin/sh\n$sh\n"); setExecutable(true) }
    })

    /** Runs the main looper until [get] gives something other than null or false, for at most [secs] s. */
    fun <T : Any> await(secs: Int = 30, get: () -> T?): T {
        val end = System.currentTimeMillis() + secs * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val v = get()
            if (v != null && v != false) return v
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** Hands the next service start the app asked for to DaemonService, creating it if [c] is null. */
    fun deliver(c: ServiceController<DaemonService>?): ServiceController<DaemonService>? {
        val i = shadowOf(app).nextStartedService ?: return c
        return c?.withIntent(i)?.startCommand(0, 0) ?: service(i)
    }

    fun service(i: Intent = Intent(app, DaemonService::class.java).setAction(DaemonService.ACTION_START)) =
        Robolectric.buildService(DaemonService::class.java, i).create().startCommand(0, 0)!!

    fun send(c: ServiceController<DaemonService>, action: String) {
        c.withIntent(Intent(app, DaemonService::class.java).setAction(action)).startCommand(0, 0)
    }

    fun installRuntime() = RuntimeInstaller(app, AppPaths(app)).run { install {}; ensureLayout(); ensureConfig() }
}
