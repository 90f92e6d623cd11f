/*
 * Sequence names that DocumentNumbering uses as keys for its counter rows.
 */
package com.renvato.angu.data.repository

object DocumentSequences {
    const val QUOTATION = "quotation"
    const val ORDER = "order"
    const val RECEIPT = "receipt"
    const val DELIVERY = "delivery"
    const val INSTALLATION = "installation"
}
