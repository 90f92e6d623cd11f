/*
 * Performs one blocking HTTP exchange per call with HttpURLConnection and returns the status code
 * with the whole response body. For non-2xx statuses it reads the error stream instead, so
 * SupabaseClient can parse the error message.
 */
package com.renvato.angu.cloud

import java.net.HttpURLConnection
import java.net.URL

/** Default transport over HttpURLConnection. */
object UrlConnectionTransport : HttpTransport {
    override fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): Pair<Int, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.apply {
                requestMethod = method
                connectTimeout = 15_000; readTimeout = 30_000
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (body != null) { doOutput = true; outputStream.use { it.write(body) } }
            }
            val code = c.responseCode
            // errorStream can be null, and then an empty array is returned.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            return code to (stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally { c.disconnect() }
    }
}
