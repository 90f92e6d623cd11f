package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.InstallationChecklistItemEntity
import com.renvato.angu.data.local.entity.InstallationEntity

/** An installation together with its checklist items. */
data class InstallationDetail(
    val installation: InstallationEntity,
    val checklist: List<InstallationChecklistItemEntity>,
)
