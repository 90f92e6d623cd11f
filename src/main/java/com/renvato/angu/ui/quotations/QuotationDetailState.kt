/*
 * Immutable state for showing one quotation with its items and customer, plus message, error and
 * conversion results.
 */
package com.renvato.angu.ui.quotations

import com.renvato.angu.data.local.entity.CustomerEntity
import com.renvato.angu.data.local.entity.QuotationEntity
import com.renvato.angu.data.local.entity.QuotationItemEntity

/**
 * Every field defaults to null or an empty list, so a fresh instance carries no data.
 */
data class QuotationDetailState(
    val quotation: QuotationEntity? = null,
    val items: List<QuotationItemEntity> = emptyList(),
    val customerName: String? = null,
    val customer: CustomerEntity? = null,
    val message: String? = null,
    val error: String? = null,
    val convertedOrderId: Long? = null,
    val convertedOrderNumber: String? = null,
)
