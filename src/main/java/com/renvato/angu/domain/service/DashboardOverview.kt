/*
 * Carries the day's counts and expected collection total that DashboardService.todayOverview
 * builds.
 */
package com.renvato.angu.domain.service

data class DashboardOverview(
    val measurementCount: Int,
    val orderCount: Int,
    val deliveryCount: Int,
    val expectedCollectionMinor: Long
)
