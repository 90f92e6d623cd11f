/*
 * Bundles one delivery entity with a list of delivery item entities as a single data-class value,
 * compared field by field.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.DeliveryEntity
import com.renvato.angu.data.local.entity.DeliveryItemEntity

data class DeliveryDetail(
    val delivery: DeliveryEntity,
    val items: List<DeliveryItemEntity>,
)
