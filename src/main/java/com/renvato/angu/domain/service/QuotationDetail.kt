/*
 * Groups a quotation entity with its item entities, as createQuote returns them.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.QuotationEntity
import com.renvato.angu.data.local.entity.QuotationItemEntity

data class QuotationDetail(
    val quotation: QuotationEntity,
    val items: List<QuotationItemEntity>,
)
