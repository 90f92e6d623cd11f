/*
 * Enumerates the lifecycle states a customer quotation can take.
 */
package com.renvato.angu.domain.model

/**
 * Customer quotation lifecycle.
 */
enum class QuotationStatus {
    DRAFT,
    SENT,
    ACCEPTED,
    REJECTED,
    CONVERTED,
    EXPIRED,
}
