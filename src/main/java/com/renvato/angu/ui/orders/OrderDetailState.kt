package com.renvato.angu.ui.orders

import com.renvato.angu.data.local.entity.DeliveryEntity
import com.renvato.angu.data.local.entity.InstallationEntity
import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.local.entity.OrderItemEntity
import com.renvato.angu.data.local.entity.PaymentEntity
import com.renvato.angu.domain.model.OrderFulfilmentStatus

/** Composite detail state for the order detail screen. */
data class OrderDetailState(
    val order: OrderEntity? = null,
    val items: List<OrderItemEntity> = emptyList(),
    val payments: List<PaymentEntity> = emptyList(),
    val fulfilment: OrderFulfilmentStatus? = null,
    val customerName: String? = null,
    val quotationNumber: String? = null,
    /** Deliveries attached to this order. */
    val deliveries: List<DeliveryEntity> = emptyList(),
    /** Linked installations. */
    val installations: List<InstallationEntity> = emptyList(),
    val showItems: Boolean = false,
    val showAddPayment: Boolean = false,
    val showUpdateStatus: Boolean = false,
    val paymentAmountMajor: String = "0.00",
    val paymentMethod: String = "CASH",
    val paymentDate: String = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date()),
    val error: String? = null,
    val message: String? = null,
)
