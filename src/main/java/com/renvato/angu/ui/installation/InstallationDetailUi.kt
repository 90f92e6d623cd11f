/*
 * Screen state for one installation: the entity, its checklist items and related order, delivery
 * and customer labels, each empty or null by default.
 */
package com.renvato.angu.ui.installation

import com.renvato.angu.data.local.entity.InstallationChecklistItemEntity
import com.renvato.angu.data.local.entity.InstallationEntity

/**
 * As a data class, it changes through copy, which keeps every field not named.
 */
data class InstallationDetailUi(
    val installation: InstallationEntity? = null,
    val checklist: List<InstallationChecklistItemEntity> = emptyList(),
    val orderNumber: String? = null,
    val deliveryNumber: String? = null,
    val customerName: String? = null,
    val error: String? = null,
    val message: String? = null
)
