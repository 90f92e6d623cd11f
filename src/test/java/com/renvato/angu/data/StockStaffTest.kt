/*
 * Checks the stock and staff repositories: stock items tied to products, typed movements that
 * change the quantity on hand, bounds on reserved quantity, and staff and task records with their
 * ordering and audit trail. Quantities travel as decimal strings and come back normalised, so an
 * ISSUE of 2.50 is stored as -2.5. Each rejected call is followed by checks that quantities and
 * the movement list stayed unchanged.
 */
package com.renvato.angu.data

import com.renvato.angu.data.local.entity.StaffEntity
import com.renvato.angu.data.local.entity.StaffTaskEntity
import com.renvato.angu.data.repository.AuditRepository
import com.renvato.angu.data.repository.ProductRepository
import com.renvato.angu.data.repository.StaffRepository
import com.renvato.angu.data.repository.StockRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class StockStaffTest : DataTest() {
    /**
     * This getter constructs a new StockRepository on each access.
     */
    private val stock get() = StockRepository(db)

    /**
     * Adds product S-1 and ensures its stock item, using the given physical quantity as the
     * starting amount.
     */
    private suspend fun stockItem(physical: String) =
        stock.ensureForProduct(ProductRepository(db.productDao(), db.auditLogDao()).addProduct("S-1", "Rail", 100), physical)

    @Test
    fun stockMovementsChangePhysicalAndAreListed() = test {
        val item = stockItem("10")
        // For a product that already has an item, ensureForProduct returns the existing one and
        // ignores the new quantity 99.
        assertEquals(item, stock.ensureForProduct(item.productId, "99"))
        // The lowercase type purchase is stored as PURCHASE. The ISSUE of 2.50 subtracts, giving
        // 10 + 5 − 2.5 = 12.5.
        stock.recordMovement(item.id, "purchase", "5", reason = "PO-1", nowEpochMs = 1)
        stock.recordMovement(item.id, "ISSUE", "2.50", nowEpochMs = 2)
        assertEquals("12.5", stock.getById(item.id)!!.quantityOnHand)
        // Movements are listed newest first, and each delta is signed by its type.
        assertEquals(listOf("ISSUE" to "-2.5", "PURCHASE" to "5"), stock.listMovements(item.id).map { it.type to it.quantityDelta })
        assertEquals("12.5", stock.listMovements(item.id).first().quantityAfter)
        // Available is physical less reserved: 12.5 − 2.5 = 10.
        stock.setReserved(item.id, "2.5")
        assertEquals("10", stock.snapshot(stock.getById(item.id)!!).available)
        // Both movements are audited as ADJUST_STOCK under stock_item. Exactly two entries are
        // expected, so setReserved adds none.
        assertEquals(listOf("ADJUST_STOCK", "ADJUST_STOCK"), AuditRepository(db.auditLogDao()).forEntity("stock_item", item.id).map { it.action })
    }

    @Test
    fun stockRulesKeepReservedWithinPhysical() = test {
        val item = stockItem("10")
        // With 8 of 10 reserved, wasting 3 would leave 7 on hand, below the reservation, so it is
        // rejected. Reserving 11 exceeds the 10 on hand, and −1 is negative.
        stock.setReserved(item.id, "8")
        assertThrows(IllegalArgumentException::class.java) { test { stock.recordMovement(item.id, "WASTE", "3") } }
        assertThrows(IllegalArgumentException::class.java) { test { stock.setReserved(item.id, "11") } }
        assertThrows(IllegalArgumentException::class.java) { test { stock.setReserved(item.id, "-1") } }
        // An unknown item id fails with IllegalStateException, not IllegalArgumentException like
        // the bound checks.
        assertThrows(IllegalStateException::class.java) { test { stock.recordMovement(999, "PURCHASE", "1") } }
        assertEquals(listOf("10", "8"), stock.getById(item.id)!!.let { listOf(it.quantityOnHand, it.reservedQuantity) })
        assertEquals(emptyList<Any>(), stock.listMovements(item.id))
    }

    @Test
    fun staffAndTasksAreStoredSortedAndAudited() = test {
        val repo = StaffRepository(db)
        val zed = repo.addStaff(StaffEntity(name = "Zed", createdAtEpochMs = 1, updatedAtEpochMs = 1))
        repo.addStaff(StaffEntity(name = "amir", role = "Fitter", createdAtEpochMs = 2, updatedAtEpochMs = 2))
        repo.updateStaff(repo.getStaff(zed)!!.copy(active = false, updatedAtEpochMs = 3))
        // Zed stays listed after being deactivated, and the expected order puts amir before Zed.
        assertEquals(listOf("amir" to true, "Zed" to false), repo.listStaff().map { it.name to it.active })

        val customerId = customer()
        // One task has no due date and two are dated. The listing must put the earlier due date
        // first and the undated task last.
        val undated = repo.addTask(StaffTaskEntity(title = "Call back", customerId = customerId, createdAtEpochMs = 5, updatedAtEpochMs = 5))
        val late = repo.addTask(StaffTaskEntity(title = "Fit", staffId = zed, dueDate = "2026-03-02", createdAtEpochMs = 6, updatedAtEpochMs = 6))
        repo.addTask(StaffTaskEntity(title = "Measure", dueDate = "2026-03-01", createdAtEpochMs = 7, updatedAtEpochMs = 7))
        assertEquals(listOf("Measure", "Fit", "Call back"), repo.listTasks().map { it.title })
        // The summary passed to updateTask becomes the audit summary of a STATUS_CHANGE entry. The
        // entries below are listed newest first.
        repo.updateTask(repo.getTask(late)!!.copy(status = "DONE", updatedAtEpochMs = 8), "Fit done")
        assertEquals("DONE", repo.getTask(late)!!.status)
        assertEquals(customerId, repo.getTask(undated)!!.customerId)
        val audit = AuditRepository(db.auditLogDao())
        assertEquals(listOf("STATUS_CHANGE" to "Fit done", "CREATE" to "Created task 'Fit'"), audit.forEntity("staff_task", late).map { it.action to it.summary })
        // The staff audit shows the deactivating update above the original creation.
        assertEquals(listOf("UPDATE", "CREATE"), audit.forEntity("staff", zed).map { it.action })
    }
}
