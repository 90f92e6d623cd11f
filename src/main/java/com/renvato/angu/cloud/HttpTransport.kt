package com.renvato.angu.cloud

import java.net.MalformedURLException
import java.net.ProtocolException

/**
 * A tiny injectable HTTP seam. Implementations return the HTTP status code and the raw
 * response bytes for `(method, url, headers, requestBody)`.
 */
fun interface HttpTransport {
    /**
     * The pair holds the status code first, then the body bytes. A lambda can implement this.
     */
    @Throws(MalformedURLException::class, ProtocolException::class)
    fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): Pair<Int, ByteArray>
}
