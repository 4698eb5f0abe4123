/*
 * Makes one GET that asks for JSON and returns the raw body text; fetch then parses it into
 * HealthInfo. Any IOException or RuntimeException, such as a malformed URL, a timeout or a refused
 * connection, ends as null, and the connection is disconnected in every case.
 */
package cn.renvelia.soulmirror.local

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 健康探针：一发 GET 拉取本端/远端的健康信息。只读、无副作用。
 */
object HealthProbe {

    /**
     * 一发 GET，拿到则解 [HealthInfo]；拨不通返 null。
     */
    fun fetch(url: String, timeoutMs: Int = 1500): HealthInfo? =
        fetchRaw(url, timeoutMs)?.let { HealthInfo.parse(it) }

    /**
     * 裸拨一发 GET，回整段响应体（非 2xx 时读错误流）；无体/拨不通/超时/URL 非法皆 null。
     *
     * [headers]：出站额外携带的请求头（默认空）。
     */
    fun fetchRaw(
        url: String,
        timeoutMs: Int = 1500,
        headers: Map<String, String> = emptyMap(),
    ): String? = try {
        (URL(url).openConnection() as HttpURLConnection).run {
            try {
                // The timeout applies to connecting and reading separately, so the default 1500
                // can take about 3000 ms in total.
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                // Caller headers are set after Accept, so a supplied Accept replaces the default.
                for ((hk, hv) in headers) setRequestProperty(hk, hv)
                useCaches = false
                val code = responseCode
                // Error bodies come back as text just like success bodies, so callers cannot see
                // the status code.
                val stream = if (code in 200..299) inputStream else errorStream
                stream?.bufferedReader()?.use { it.readText() }
            } finally {
                disconnect()
            }
        }
    } catch (_: IOException) {
        null
    } catch (_: RuntimeException) {
        // This covers a URL whose connection is not HttpURLConnection, where the cast fails.
        null
    }

}
