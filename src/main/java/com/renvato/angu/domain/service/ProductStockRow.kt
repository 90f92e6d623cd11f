/*
 * Holds a product's id, name and optional unit label with an optional stock snapshot.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.repository.StockSnapshot

data class ProductStockRow(
    val productId: Long,
    val productName: String,
    val unitLabel: String?,
    val snapshot: StockSnapshot?,
)
