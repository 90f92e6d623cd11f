package com.renvato.angu.bot.agent

import com.renvato.angu.domain.calc.SizeBreakdown

/**
 * One piece of work moving through a conversation: what was understood,
 * who it's for, and the resolved order line and computed size.
 */
data class Work(
    val intent: ParsedIntent,
    val customerId: Long? = null,
    val customerName: String? = null,
    val orderId: Long? = null,
    val address: String? = null,
    val breakdown: SizeBreakdown? = null,
    val rateFromProduct: String? = null, // money as a plain string, never Double
)
