/*
 * Turns loosely typed tool parameters into Kotlin values such as longs, strings and lists of
 * delivery lines. Each helper fails through error with IllegalStateException when a required value
 * is absent or is of the wrong kind.
 */
package com.renvato.angu.bot.tools.impl

import com.renvato.angu.data.repository.DeliveryLineInput

// ── Helpers shared below ──

internal fun Map<String, Any?>.long(key: String): Long =
    when (val v = this[key] ?: error("Missing param: $key")) {
        is Number -> v.toLong()
        is String -> v.toLong()
        else -> error("Param $key must be a number")
    }

/**
 * Any non-null value becomes its toString, so 5 gives "5".
 */
internal fun Map<String, Any?>.string(key: String): String =
    (this[key] ?: error("Missing param: $key")).toString()

internal fun Map<String, Any?>.optionalString(key: String): String? = this[key]?.toString()

/** Parse a list-param into typed [DeliveryLineInput]s; a missing param gives an empty list. */
@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.lineList(key: String): List<DeliveryLineInput> {
    val raw = this[key] ?: return emptyList()
    val list = raw as? List<*> ?: error("Param $key must be a list")
    return list.map { row ->
        val m = row as? Map<String, Any?> ?: error("Each line must be a map")
        // orderItemId is read the same way as long, while quantityDelivered stays text, so 2.5
        // becomes "2.5".
        DeliveryLineInput(
            when (val v = m["orderItemId"]) {
                is Number -> v.toLong()
                is String -> v.toLong()
                else -> error("orderItemId required")
            },
            (m["quantityDelivered"] ?: error("quantityDelivered required")).toString(),
        )
    }
}
