/*
 * Unit checks of two pure helpers: time-window joining and list search matching.
 */
package com.renvato.angu.ui

import com.renvato.angu.ui.components.SearchFilters
import com.renvato.angu.ui.components.combineTimeWindow
import org.junit.Assert.assertEquals
import org.junit.Test

class ComponentsTest {
    @Test
    fun timeWindowJoinsStartAndEndOrKeepsTheOneGiven() {
        // Blank input on both sides gives null. A single value is trimmed and kept, and two values
        // are joined with a dash.
        assertEquals(listOf(null, "09:00", "12:00", "09:00-12:00"), listOf(
            combineTimeWindow(" ", ""), combineTimeWindow(" 09:00", ""), combineTimeWindow("", "12:00 "),
            combineTimeWindow("09:00", "12:00")))
    }

    @Test
    fun searchMatchesTitleSubtitleOrIdIgnoringCase() {
        // A blank query matches everything. Matching ignores case, also checks the subtitle, and
        // compares a trimmed query with the id: 42 matches, 43 does not.
        assertEquals(listOf(true, true, true, true, false), listOf(
            SearchFilters.matchesOrder("  ", "ORD-0001", null, 1),
            SearchFilters.matchesOrder("ord-0001", "ORD-0001", null, 1),
            SearchFilters.matchesCustomer("0555", "Rahim", "0555 123", 7),
            SearchFilters.matchesDelivery(" 42 ", "DLV-0009", null, 42),
            SearchFilters.matchesDelivery("43", "DLV-0009", null, 42)))
    }
}
