/*
 * Drives stock, suppliers and the month report through MainActivity. The stock test seeds a
 * product, changes its stock on screen and reads the snapshot and movements back through the stock
 * service. The supplier test adds one on screen and reads the repository. The report test seeds an
 * order and payments and compares the screen with their sums.
 */
package com.renvato.angu.ui.sales

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.QuotationLineDraft
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class StockSuppliersReportsTest : SalesUiTest() {

    @Test
    fun purchaseIssueReservedAndMinimumChangeTheStock() {
        val pid = seed { productService.create("Roller blind", 1_000, unitLabel = "pcs").id }
        launch()
        tab("Stock")
        tap("Roller blind")
        see("No stock recorded yet.")
        type("Quantity", "10")
        tap("Purchase")
        see("Physical: 10")
        type("Quantity", "3")
        tap("Issue")
        // Available is physical less reserved: 10 in and 3 out leave 7, and reserving 5 then
        // leaves 2.
        see("Available: 7")
        type("Reserved", "5")
        tap("Set reserved")
        see("Available: 2")
        type("Minimum", "3")
        tap("Set minimum")
        // Physical is 7, so LOW here comes from the available 2 being under the minimum 3.
        see("Minimum: 3 · LOW")
        // An issue above what is available would take physical stock below the reserved quantity.
        type("Quantity", "4")
        tap("Issue")
        see("Physical stock would fall below reserved")
        // Issuing 4 would leave 3, under the 5 reserved, so physical stays 7. The refused issue
        // and the reserved and minimum settings add no movements, and the two left read newest
        // first.
        assertEquals("7", seed { stockService.getSnapshotForProduct(pid)!!.physical })
        assertEquals(listOf("ISSUE", "PURCHASE"), seed { stockService.listMovementsForProduct(pid).map { it.type } })
    }

    @Test
    fun addedSupplierIsListed() {
        launch()
        tab("Stock")
        tab("Suppliers")
        tap("Add supplier")
        type("Name *", "Dhaka Fabrics")
        type("Phone", "0551112222")
        tap("Save supplier")
        rule.waitUntilDoesNotExist(hasText("Save supplier"), 5_000)
        see("Dhaka Fabrics")
        see("0551112222")
        assertEquals(listOf("Dhaka Fabrics"), seed { supplierRepository.listAll().map { it.name } })
    }

    @Test
    fun monthReportSumsOrdersAndPaymentsAndFollowsTheMonth() {
        // The 15th at midnight in Asia/Dubai, as epoch ms, sits well inside the previous month
        // there.
        val lastMonth = YearMonth.now(ZoneId.of("Asia/Dubai")).minusMonths(1).atDay(15).atStartOfDay(ZoneId.of("Asia/Dubai")).toInstant().toEpochMilli()
        // Started first: the report is read when its screen opens, not when the app starts.
        launch()
        seed {
            val order = quickDocumentService.createOrder(customerRepository.addCustomer("Karim"), listOf(QuotationLineDraft(description = "Blind", quantity = "2", rateMinor = 5_000)), "AED", advanceMinor = 3_000)
            paymentService.addPayment(order.id, 1_000, "CASH", paidAtEpochMs = lastMonth)
        }
        tab("More")
        tap("Reports")
        see("Sales")
        see(MoneyFormat.format(10_000))
        see(MoneyFormat.format(3_000))
        // 6_000 is the 10_000 total less both payments, 3_000 and 1_000.
        see(MoneyFormat.format(6_000))
        tap("Previous")
        // Previous moves the report to last month, which holds only the 1_000 payment and is
        // labelled in YearMonth's yyyy-MM form.
        see(MoneyFormat.format(1_000))
        see(YearMonth.now(ZoneId.of("Asia/Dubai")).minusMonths(1).toString())
    }
}
