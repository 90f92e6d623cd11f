package com.renvato.angu.domain.pdf

import com.renvato.angu.data.local.entity.CustomerEntity
import com.renvato.angu.data.local.entity.QuotationEntity
import com.renvato.angu.data.local.entity.QuotationItemEntity
import com.renvato.angu.data.prefs.BusinessProfile

/**
 * Everything needed to render a quotation as a PDF: the quotation with its
 * [items], the optional [customer], and the owner's business [profile].
 */
data class QuotationPdfInput(
    val quotation: QuotationEntity,
    val items: List<QuotationItemEntity>,
    val customer: CustomerEntity?,
    val profile: BusinessProfile,
    /** Optional validity date of the quotation, in epoch milliseconds. */
    val validUntilEpochMs: Long? = null,
)
