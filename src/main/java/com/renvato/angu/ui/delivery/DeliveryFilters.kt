/*
 * Optional date and status strings for filtering deliveries, both defaulting to null.
 */
package com.renvato.angu.ui.delivery

data class DeliveryFilters(val date: String? = null, val status: String? = null)
