/*
 * Lists the six states a delivery can take, from scheduled through delivered, failed or cancelled.
 */
package com.renvato.angu.domain.model

enum class DeliveryStatus { SCHEDULED, OUT_FOR_DELIVERY, DELIVERED, FAILED, RESCHEDULED, CANCELLED }
