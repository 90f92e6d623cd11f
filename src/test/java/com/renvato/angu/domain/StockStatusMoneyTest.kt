/*
 * Tests stock arithmetic on decimal strings, the transition tables for quotation, order, delivery
 * and installation statuses, and money formatting and parsing. MoneyFormat holds a base currency
 * that setBaseCurrency changes for every later call. resetCurrency therefore restores AED after
 * each test, so no test depends on the order the tests run in.
 */
package com.renvato.angu.domain

import com.renvato.angu.domain.model.DeliveryStatus
import com.renvato.angu.domain.model.InstallationStatus
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.model.OrderStatus
import com.renvato.angu.domain.model.QuotationStatus
import com.renvato.angu.domain.status.DeliveryTransitions
import com.renvato.angu.domain.status.InstallationTransitions
import com.renvato.angu.domain.status.OrderTransitions
import com.renvato.angu.domain.status.QuotationTransitions
import com.renvato.angu.domain.stock.StockMath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StockStatusMoneyTest {
    @After
    fun resetCurrency() = MoneyFormat.setBaseCurrency("AED")

    @Test
    fun stockMathSignsMovementsAndNeverGoesNegative() {
        // The movement type fixes the sign: a purchase is positive whatever sign the amount has,
        // an issue is negative, and ADJUST keeps the sign it was given. Trailing zeros are
        // dropped, so 2.500 becomes -2.5.
        assertEquals("3", StockMath.signedDeltaForType("purchase", "-3"))
        assertEquals("-2.5", StockMath.signedDeltaForType("ISSUE", "2.500"))
        assertEquals("-4", StockMath.signedDeltaForType("ADJUST", "-4"))
        // 10.5 − 3 = 7.5. Taking 7 from 5 would go below zero and is rejected.
        assertEquals("7.5", StockMath.applyPhysicalDelta("10.5", "-3"))
        // Physical minus reserved may be negative for display: 2 − 5 = -3.
        assertEquals("-3", StockMath.availableFormatted("2", "5"))
        assertThrows(IllegalArgumentException::class.java) { StockMath.applyPhysicalDelta("5", "-7") }
        // Unparseable text fails with IllegalStateException rather than IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { StockMath.parse("lots") }
    }

    @Test
    fun statusTransitionsFollowTheirTables() {
        assertTrue(QuotationTransitions.canTransition(QuotationStatus.SENT, QuotationStatus.ACCEPTED))
        // DRAFT cannot jump to ACCEPTED, and SENT has no table entry leading directly to
        // CONVERTED.
        assertFalse(QuotationTransitions.canTransition(QuotationStatus.DRAFT, QuotationStatus.ACCEPTED))
        assertFalse(QuotationTransitions.canTransition(QuotationStatus.SENT, QuotationStatus.CONVERTED))
        assertTrue(OrderTransitions.canTransition(OrderStatus.PARTIALLY_PAID, OrderStatus.PAID))
        assertFalse(OrderTransitions.canTransition(OrderStatus.PAID, OrderStatus.OPEN))
        assertTrue(DeliveryTransitions.canTransition(DeliveryStatus.FAILED, DeliveryStatus.RESCHEDULED))
        assertFalse(DeliveryTransitions.canTransition(DeliveryStatus.DELIVERED, DeliveryStatus.CANCELLED))
        assertTrue(InstallationTransitions.canTransition(InstallationStatus.ISSUE, InstallationStatus.COMPLETED))
        // COMPLETED to COMPLETED is allowed, so a repeated completion passes the table. SCHEDULED
        // cannot skip straight to COMPLETED.
        assertTrue(InstallationTransitions.canTransition(InstallationStatus.COMPLETED, InstallationStatus.COMPLETED))
        assertThrows(IllegalStateException::class.java) {
            InstallationTransitions.requireTransition(InstallationStatus.SCHEDULED, InstallationStatus.COMPLETED)
        }
        // Parsing is case-sensitive, so a lowercase open is rejected.
        assertThrows(IllegalArgumentException::class.java) { OrderTransitions.parse("open") }
    }

    @Test
    fun moneyFormatsAndParsesPerCurrency() {
        // 1,234,567 minor units at two decimals show as 12,345.67. For JPY, 1,500 shows as 1,500
        // with no decimal part.
        assertEquals("AED 12,345.67", MoneyFormat.format(1_234_567))
        assertEquals("JPY 1,500", MoneyFormat.format(1_500, "JPY"))
        // 12.5 becomes 1250, and grouping commas are accepted, so 1,234 becomes 123,400.
        assertEquals(1250, MoneyFormat.parseMajorToMinor("12.5"))
        assertEquals(123_400, MoneyFormat.parseMajorToMinor("1,234"))
        // Half-up rounding turns 0.005 into 1 minor unit. The strict parser rejects more than two
        // decimals, negatives, empty text and non-numeric text.
        assertEquals(1, MoneyFormat.parseMajorToMinorHalfUp("0.005"))
        listOf("12.345", "-1", "", "abc").forEach {
            assertThrows(IllegalArgumentException::class.java) { MoneyFormat.parseMajorToMinor(it) }
        }
        // The code is upper-cased. An unusable code falls back to AED rather than keeping the
        // previous BDT.
        MoneyFormat.setBaseCurrency("bdt")
        assertEquals("BDT", MoneyFormat.baseCurrency)
        MoneyFormat.setBaseCurrency("??")
        assertEquals("AED", MoneyFormat.baseCurrency)
    }
}
