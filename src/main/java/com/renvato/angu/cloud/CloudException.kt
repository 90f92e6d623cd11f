package com.renvato.angu.cloud

import java.io.IOException

/**
 * Cloud sync error.
 * [httpCode] defaults to 0; otherwise the HTTP status.
 */
class CloudException(message: String, val httpCode: Int = 0) : IOException(message)
