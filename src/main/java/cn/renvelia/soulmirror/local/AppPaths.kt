package cn.renvelia.soulmirror.local

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.util.TimeZone

/**
 * 本应用的落盘路径。目录取自 [spec]，子进程环境与安装器所见一致。
 */
class AppPaths(private val ctx: Context) {

    /** 本应用的启动描述；时区取读取时刻的设备时区。 */
    val spec: DaemonLaunchSpec
        get() = DaemonLaunchSpec(
            filesDir = ctx.filesDir.absolutePath,
            nativeLibDir = ctx.applicationInfo.nativeLibraryDir,
            translated = DaemonLaunchSpec.isTranslatedAbi(Build.SUPPORTED_ABIS, BuildConfig.NATIVE_ABI),
            zone = DaemonLaunchSpec.DeviceZone.of(TimeZone.getDefault(), System.currentTimeMillis()),
            deviceFingerprint = Build.FINGERPRINT,
            deviceName = Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME),
        )

    /** 目录不随时区变：只取一次，免得每个路径都重建一遍启动描述（含一次设备名查询）。 */
    private val layout = spec

    val filesDir = File(layout.filesDir)
    val usr = File(layout.usr)
    val dsh = File(layout.dsh)
    val home = File(layout.home)
    val soulmirrorHome = File(layout.soulmirrorHome)
    val tmp = File(layout.tmp)
    val configYaml = File(soulmirrorHome, "config.yaml")
    val daemonBinary = File(layout.binary)
    val daemonLog = File(filesDir, "daemon.log")
    val runtimeStamp = File(filesDir, "runtime.stamp")
    val nodeBin = File(usr, "bin/node")
    val dshBundleJson = File(dsh, "bundle.json")

    /** dsh 的 node：RuntimeInstaller.ensureLayout 建成指向 `../usr/bin/node` 的链接。 */
    val dshNodeLink = File(dsh, "node")
}
