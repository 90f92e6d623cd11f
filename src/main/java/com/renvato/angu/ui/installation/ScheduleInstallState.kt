/*
 * Holds the scheduling data for an installation: the selected order and delivery, date, time
 * window, checklist, assigned staff, the order's deliveries and the outcome fields.
 */
package com.renvato.angu.ui.installation

import com.renvato.angu.data.local.entity.DeliveryEntity

/**
 * Every field has a default, so ScheduleInstallState() is the blank starting value, and its
 * selected set has the same four items as checklistCsv.
 */
data class ScheduleInstallState(
    val selectedOrderId: Long? = null,
    val selectedOrderLabel: String? = null,
    val selectedDeliveryId: Long? = null,
    val selectedDeliveryLabel: String? = null,
    val scheduledDate: String = "",
    val timeWindowStart: String = "",
    val timeWindowEnd: String = "",
    val checklistCsv: String = "Unpack,Fit,Clean,Test",
    val checklistSelected: Set<String> = setOf("Unpack", "Fit", "Clean", "Test"),
    val assignedStaff: String = "",
    val deliveriesForOrder: List<DeliveryEntity> = emptyList(),
    val error: String? = null,
    val message: String? = null,
    val createdId: Long? = null
)
