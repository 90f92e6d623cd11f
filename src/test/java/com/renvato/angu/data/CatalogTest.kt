/*
 * Checks the customer, product, formula, supplier and audit repositories against DataTest's
 * in-memory database. The repository properties are getters, so each access builds a new
 * repository over the same db, and state carries over only through the database. The assertions
 * fix the input rules: text is trimmed, blank optional fields become null, and blank required
 * fields or negative rates throw. Audit rows come back newest first.
 */
package com.renvato.angu.data

import com.renvato.angu.data.repository.AuditRepository
import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.data.repository.FormulaRepository
import com.renvato.angu.data.repository.FormulaVariableInput
import com.renvato.angu.data.repository.ProductRepository
import com.renvato.angu.data.repository.SupplierRepository
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CatalogTest : DataTest() {
    private val customers get() = CustomerRepository(db.customerDao(), db.auditLogDao())
    private val products get() = ProductRepository(db.productDao(), db.auditLogDao())
    private val suppliers get() = SupplierRepository(db.supplierDao(), db.auditLogDao())
    private val audit get() = AuditRepository(db.auditLogDao())

    @Test
    fun customerIsAddedReadBackAndAudited() = test {
        // Name and phone are trimmed on both sides and the blank email is stored as null;
        // nowEpochMs sets the creation time to 42.
        val id = customers.addCustomer("  Rahim  ", phone = " 0555 ", email = "  ", nowEpochMs = 42)
        val c = customers.getById(id)!!
        assertEquals(listOf("Rahim", "0555", null, 42L), listOf(c.name, c.phone, c.email, c.createdAtEpochMs))
        assertEquals(listOf("Rahim"), customers.observeAll().first().map { it.name })
        assertEquals("CREATE", audit.forEntity("customer", id).single().action)
        // The inner test call runs its own runBlocking, so the throw reaches assertThrows; the
        // count staying at 1 shows that the blank name wrote nothing.
        assertThrows(IllegalArgumentException::class.java) { test { customers.addCustomer(" ") } }
        assertEquals(1L, db.customerDao().count())
    }

    @Test
    fun productIsCreatedUpdatedAndGetsAFormula() = test {
        val id = products.addProduct(" BL-1 ", " Blind ", rateMinor = 1200, category = " ", nowEpochMs = 1)
        val formula = FormulaRepository(db).create("AREA", "Area", "w*h").formula
        // Setting isActive false leaves the product in observeAll but drops it from observeActive,
        // as the assertions below check.
        val updated = products.updateProduct(id, "Roller blind", rateMinor = 1500, isActive = false, nowEpochMs = 2)
        products.attachFormula(id, formula.id, nowEpochMs = 3)
        val p = products.getById(id)!!
        // The sku is trimmed, the name is replaced, and the blank category is stored as null.
        // createdAt keeps 1 from the add, while updatedAt is 3, because attaching the formula was
        // the last write.
        assertEquals(listOf("BL-1", "Roller blind", 1500L, null, formula.id, 1L, 3L),
            listOf(p.sku, p.name, p.rateMinor, p.category, p.defaultFormulaId, p.createdAtEpochMs, p.updatedAtEpochMs))
        assertEquals(false, updated.isActive)
        assertEquals(listOf("Roller blind"), products.observeAll().first().map { it.name })
        assertEquals(emptyList<Any>(), products.observeActive().first())
        // Newest first: the UPDATE from attachFormula, the UPDATE from updateProduct, then the
        // CREATE.
        assertEquals(listOf("UPDATE", "UPDATE", "CREATE"), audit.forEntity("product", id).map { it.action })
    }

    @Test
    fun productRulesRejectBadInput() = test {
        assertThrows(IllegalArgumentException::class.java) { test { products.addProduct(" ", "Blind", 1) } }
        assertThrows(IllegalArgumentException::class.java) { test { products.addProduct("S", "Blind", -1) } }
        // A missing id is a state error (IllegalStateException), unlike bad input, which throws
        // IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { test { products.updateProduct(99, "Blind", 1) } }
        assertEquals(emptyList<Any>(), products.observeAll().first())
    }

    @Test
    fun formulaIsStoredWithItsVariablesAndUpdateReplacesThem() = test {
        val repo = FormulaRepository(db)
        val created = repo.create(" AREA ", "Area", " w*h ", variables = listOf(
            FormulaVariableInput("w", "Width", unit = "cm"), FormulaVariableInput("h", "Height", sortOrder = 5)))
        assertEquals(listOf("AREA", "w*h"), listOf(created.formula.code, created.formula.expression))
        assertEquals(listOf("w" to 0, "h" to 5), created.variables.map { it.name to it.sortOrder })
        // update keeps the code but replaces the whole variable list, so h is gone afterwards.
        repo.update(created.formula.id, "Area x2", "w*h*2", variables = listOf(FormulaVariableInput("w", "Width")))
        val read = repo.getWithVariables(created.formula.id)!!
        assertEquals(listOf("AREA", "w*h*2"), listOf(read.formula.code, read.formula.expression))
        assertEquals(listOf("w"), read.variables.map { it.name })
        assertNull(repo.getWithVariables(999))
    }

    @Test
    fun formulaVariableRulesRollTheWholeFormulaBack() = test {
        val repo = FormulaRepository(db)
        assertThrows(IllegalArgumentException::class.java) {
            test { repo.create("BAD", "Bad", "x", variables = listOf(FormulaVariableInput("2x", "X"))) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // x and "x " clash once trimmed, so the duplicate check runs on trimmed names.
            test { repo.create("DUP", "Dup", "x", variables = listOf(FormulaVariableInput("x", "X"), FormulaVariableInput("x ", "X"))) }
        }
        // Neither formula row exists, so a rejected variable rolls back the formula insert as
        // well.
        assertNull(db.formulaDao().getByCode("BAD"))
        assertNull(db.formulaDao().getByCode("DUP"))
    }

    @Test
    fun supplierIsAddedAndUpdated() = test {
        val id = suppliers.add(" Fabric Co ", phone = " ", address = " Deira ", nowEpochMs = 10)
        // copy keeps the stored fields and changes only notes; the created time stays 10 while the
        // updated time becomes 20.
        suppliers.update(suppliers.getById(id)!!.copy(notes = "net 30"), nowEpochMs = 20)
        val s = suppliers.listAll().single()
        assertEquals(listOf("Fabric Co", null, "Deira", "net 30", 10L, 20L),
            listOf(s.name, s.phone, s.address, s.notes, s.createdAtEpochMs, s.updatedAtEpochMs))
        assertThrows(IllegalArgumentException::class.java) { test { suppliers.add("  ") } }
    }

    @Test
    fun auditLogKeepsEntriesNewestFirstPerEntity() = test {
        audit.write("order", 7, "CREATE", "Created", null, 100)
        audit.write("order", 7, "STATUS_CHANGE", "Paid", """{"to":"PAID"}""", 200)
        audit.write("order", 8, "CREATE", "Other", null, 300)
        val rows = audit.forEntity("order", 7)
        assertEquals(listOf("STATUS_CHANGE" to 200L, "CREATE" to 100L), rows.map { it.action to it.createdAtEpochMs })
        assertEquals("""{"to":"PAID"}""", rows.first().payloadJson)
        // observeRecent returns all three rows, across both entity ids.
        assertEquals(3, db.auditLogDao().observeRecent().first().size)
    }
}
