/*
 * Holds one parsed request: an intent type plus optional details that stay null when absent, with
 * money in BigDecimal major units.
 */
package com.renvato.angu.bot.agent

import java.math.BigDecimal
import java.time.LocalDate

/**
 * Only type is required; the other fields have defaults, so callers name just the fields they
 * fill.
 */
data class ParsedIntent(
    val type: IntentType,
    val customerName: String? = null,
    val amountMajor: BigDecimal? = null,
    val currency: String? = null,
    val date: LocalDate? = null,
    val time: String? = null,
    val size: ParsedSize? = null,
    val docKind: DocKind? = null,
    val description: String? = null,
    val discountMajor: BigDecimal? = null,
    val paidMajor: BigDecimal? = null,
    val docNumber: String? = null,
    val title: String? = null,
    val raw: String = "",
)
