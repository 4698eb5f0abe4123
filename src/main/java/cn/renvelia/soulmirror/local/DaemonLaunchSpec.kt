package cn.renvelia.soulmirror.local

import java.util.LinkedHashMap
import java.util.TimeZone

/**
 * 守护进程启动描述 —— 纯函数、零 Android 依赖。
 *
 * 把环境变量、落盘路径、native 库路径、config.yaml 内容、起服命令与面板 URL
 * 抽成可单测的纯函数。
 */
class DaemonLaunchSpec(
    /** 应用的 filesDir。 */
    val filesDir: String,
    /** 应用的 nativeLibraryDir，center 二进制所在目录。 */
    val nativeLibDir: String,
    /**
     * 翻译运行标志：true ⇒ lib 路径经 [GUEST_LD_LIBRARY_PATH] 传入，
     * 并从子进程环境移除 [LD_LIBRARY_PATH]。
     */
    val translated: Boolean = false,
    /** 宿主时区 + 当前 UTC 偏移；null = 不注入时区相关环境变量。 */
    val zone: DeviceZone? = null,
    /** 本机设备指纹：非空白时注入 SOULMIRROR_DEVICE_FINGERPRINT。 */
    val deviceFingerprint: String? = null,
    /** 本机设备名：trim 后非空时注入 SOULMIRROR_DEVICE_NAME。 */
    val deviceName: String? = null,
) {
    val usr: String = "$filesDir/usr"
    val home: String = "$filesDir/home"
    val dsh: String = "$filesDir/dsh"

    /** center 的落盘根（config.yaml 等）。 */
    val soulmirrorHome: String = "$home/.soulmirror"
    val tmp: String = "$usr/tmp"

    /** native 库路径（libsoulmirror.so = center 二进制）。 */
    val binary: String = "$nativeLibDir/libsoulmirror.so"

    /** 本机面板地址。 */
    val panelUrl: String = "http://127.0.0.1:$PORT/"

    /** 本机健康检查地址。 */
    val healthUrl: String = "http://127.0.0.1:$PORT/api/health"

    /** center 起服所用的 config.yaml。 */
    fun configYaml(): String =
        "apiVersion: soulmirror/v1\n" +
            "kind: Config\n" +
            "agent_runner: dsh\n" +
            "http_port: $PORT\n" +
            "dsh_path: $dsh\n"

    /** center 起服命令：`libsoulmirror.so start`。 */
    fun command(): List<String> = listOf(binary, "start")

    /**
     * 注入 center 进程的环境。
     *
     * - HOME / SOULMIRROR_HOME：配置与落盘根。
     * - PATH：沙盒 bin 在前，/system/bin 追加在后。
     * - LD_LIBRARY_PATH / BERBERIS_GUEST_LD_LIBRARY_PATH：.so 搜索路径 $usr/lib（按 [translated] 选其一）。
     * - TMPDIR：临时文件落沙盒。
     * - LANG/TERM：置空。
     * - PREFIX / OPENSSL_CONF：沙盒前缀与 OpenSSL 配置路径。
     */
    fun environment(): Map<String, String> {
        val env = LinkedHashMap<String, String>()
        env.put("HOME", home)
        env.put("SOULMIRROR_HOME", soulmirrorHome)
        env.put("PATH", "$usr/bin:/system/bin")
        env.put(if (translated) GUEST_LD_LIBRARY_PATH else LD_LIBRARY_PATH, "$usr/lib")
        env.put("TMPDIR", tmp)
        env.put("LANG", "")
        env.put("TERM", "")
        env.put("SOULMIRROR_NO_SHELL_PATH", "1")
        env.put("PREFIX", usr)
        env.put("OPENSSL_CONF", "$usr/etc/tls/openssl.cnf")
        // 宿主时区：id 为空白时不写时区名，偏移分钟数始终写入。
        zone?.let {
            if (it.id.isNotBlank()) {
                env.put("TZ", it.id)
                env.put("SOULMIRROR_TZ", it.id)
            }
            env.put("SOULMIRROR_TZ_OFFSET", it.offsetMinutes.toString())
        }
        deviceFingerprint?.takeIf { it.isNotBlank() }?.let {
            env.put("SOULMIRROR_DEVICE_FINGERPRINT", it)
        }
        deviceName?.trim()?.takeIf { it.isNotEmpty() }?.let {
            env.put("SOULMIRROR_DEVICE_NAME", it)
        }
        return env
    }

    /** 需从子进程继承环境中移除的变量：翻译运行时移除 [LD_LIBRARY_PATH]。 */
    fun environmentRemovals(): List<String> =
        if (translated) listOf(LD_LIBRARY_PATH) else emptyList()

    companion object {
        /** 非翻译运行时的 lib 路径变量名。 */
        const val LD_LIBRARY_PATH: String = "LD_LIBRARY_PATH"

        /** 翻译运行时的 guest lib 路径变量名。 */
        const val GUEST_LD_LIBRARY_PATH: String = "BERBERIS_GUEST_LD_LIBRARY_PATH"

        /** 守护进程监听端口（面板 + /api）。 */
        const val PORT = 9090

        /** 首选 ABI 与 native ABI 不同即视为翻译运行；supportedAbis 为 null 或空时为 false。 */
        fun isTranslatedAbi(
            supportedAbis: Array<String>?,
            nativeAbi: String = "",
        ): Boolean = supportedAbis?.firstOrNull()?.let { it != nativeAbi } ?: false
    }

    /** 时区 id + 当前 UTC 偏移（分钟）。 */
    data class DeviceZone(
        val id: String,
        val offsetMinutes: Int,
    ) {
        companion object {
            fun of(
                tz: TimeZone,
                nowMillis: Long,
            ): DeviceZone = DeviceZone(tz.id.orEmpty(), tz.getOffset(nowMillis) / 60_000)
        }
    }
}
