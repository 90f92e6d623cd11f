/*
 * Bundles an order entity with its item entities as one return value.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.local.entity.OrderItemEntity

data class OrderDetail(
    val order: OrderEntity,
    val items: List<OrderItemEntity>,
)
