/*
 * Immutable detail-screen state pairing a nullable delivery with its items, installations, order
 * number and customer name.
 */
package com.renvato.angu.ui.delivery

import com.renvato.angu.data.local.entity.DeliveryEntity
import com.renvato.angu.data.local.entity.DeliveryItemEntity
import com.renvato.angu.data.local.entity.InstallationEntity

/**
 * Every field defaults to null or an empty list, so an instance built without arguments holds no
 * data.
 */
data class DeliveryDetailUi(
    val delivery: DeliveryEntity? = null,
    val items: List<DeliveryItemEntity> = emptyList(),
    val orderNumber: String? = null,
    val customerName: String? = null,
    val installations: List<InstallationEntity> = emptyList(),
    val error: String? = null,
    val message: String? = null
)
