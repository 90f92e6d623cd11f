/*
 * Lenient readers for loosely typed tool parameter maps, plus a parser that turns the "lines" list
 * into QuotationLineDraft objects. Required readers fail through error or number parsing, while
 * optional readers return null.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.domain.service.QuotationLineDraft

/**
 * Numbers are truncated by toLong, so 2.9 gives 2. Strings are trimmed before parsing, and "abc"
 * throws NumberFormatException.
 */
internal fun Map<String, Any?>.lng(key: String): Long =
    when (val v = this[key]) {
        null -> error("Missing param: $key")
        is Number -> v.toLong()
        is String -> v.trim().toLong()
        else -> error("Param $key must be a number")
    }

/**
 * Unparseable strings give null instead of throwing, and other types are parsed from their
 * toString.
 */
internal fun Map<String, Any?>.optLng(key: String): Long? =
    when (val v = this[key]) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        null -> null
        else -> v.toString().toLongOrNull()
    }

internal fun Map<String, Any?>.str(key: String): String =
    this[key]?.toString() ?: error("Missing param: $key")

/**
 * A blank value counts as absent.
 */
internal fun Map<String, Any?>.optStr(key: String): String? =
    (this[key]?.toString())?.takeIf { it.isNotBlank() }

internal fun Map<String, Any?>.lines(): List<QuotationLineDraft> {
    val list = this["lines"] as? List<*> ?: error("lines required")
    // An empty list fails require and throws IllegalArgumentException.
    if (list.isEmpty()) require(false) { "At least one line required" }
    return list.map { raw ->
        val m = raw as? Map<String, Any?> ?: error("Each line must be a map")
        // Quantity stays a string and defaults to "1" when it is missing or blank.
        QuotationLineDraft(
            productId = m.optLng("productId"),
            description = m.str("description"),
            quantity = m.optStr("quantity") ?: "1",
            rateMinor = m.lng("rateMinor")
        )
    }
}
