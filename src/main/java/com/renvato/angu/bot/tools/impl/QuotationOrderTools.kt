/*
 * Shared helpers that read tool parameters, throwing IllegalStateException when a required key is
 * missing.
 */
package com.renvato.angu.bot.tools.impl

/**
 * Numbers are truncated by toLong, so 2.9 becomes 2, and the String "1.5" throws
 * NumberFormatException.
 */
private fun Map<String, Any>.long(key: String): Long {
    val v = this[key] ?: error("Missing param: $key")
    return when (v) {
        is Number -> v.toLong()
        is String -> v.toLong()
        else -> error("Param $key must be a number")
    }
}

private fun Map<String, Any>.string(key: String): String {
    val v = this[key] ?: error("Missing param: $key")
    return v.toString()
}

private fun Map<String, Any>.optionalString(key: String): String? = this[key]?.toString()
