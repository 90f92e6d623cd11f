/*
 * Lists the five states an installation can take, including a separate issue state.
 */
package com.renvato.angu.domain.model

enum class InstallationStatus { SCHEDULED, IN_PROGRESS, COMPLETED, ISSUE, CANCELLED }
