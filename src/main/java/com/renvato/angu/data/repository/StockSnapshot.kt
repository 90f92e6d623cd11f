/*
 * Bundles a stock item with its physical, reserved, available and optional minimum quantities as
 * strings.
 */
package com.renvato.angu.data.repository

import com.renvato.angu.data.local.entity.StockItemEntity

data class StockSnapshot(
    val item: StockItemEntity,
    val physical: String,
    val reserved: String,
    val available: String,
    val minimum: String?
)
