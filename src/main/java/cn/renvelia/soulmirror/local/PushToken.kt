/*
 * Holds one in-memory random token per process; rotate publishes a fresh value through the
 * volatile field, while newToken only generates one.
 */
package cn.renvelia.soulmirror.local

import java.security.SecureRandom

/**
 * 推送监听 token：进程内持有，不持久化。
 *
 * 请求头名 [HEADER]，环境变量名 [ENV]。
 */
object PushToken {

    const val HEADER = "X-SoulMirror-Push-Token"
    const val ENV = "SOULMIRROR_PUSH_TOKEN"

    private const val HEX = "0123456789abcdef"

    /** 进程级当前 token；null=尚未生成 */
    @Volatile var current: String? = null
        private set

    private val rng = SecureRandom()

    /** 生成一枚新 token 并换入 [current]，返回该值 */
    fun rotate(): String {
        val t = newToken()
        current = t
        return t
    }

    /** 32 字节安全随机数 → 64 位小写 hex；不改动 [current] */
    fun newToken(): String {
        val b = ByteArray(32).also(rng::nextBytes)
        val sb = StringBuilder(64)
        // Each byte is masked to 0..255 and written high nibble first, so byte -1 becomes 255,
        // giving "ff".
        for (x in b) { val v = x.toInt() and 0xFF; sb.append(HEX[v ushr 4]).append(HEX[v and 0xF]) }
        return sb.toString()
    }
}
