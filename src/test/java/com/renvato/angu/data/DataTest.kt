/*
 * Base class for the data tests. It opens a new in-memory database with the app's migrations
 * before each test and closes it after. Its helpers build the rows most tests need, and they
 * chain: order converts an accepted quotation, which adds its own customer, so each call creates
 * new rows.
 */
package com.renvato.angu.data

import android.app.Application
import androidx.room.Room
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.local.entity.QuotationEntity
import com.renvato.angu.data.local.entity.QuotationItemEntity
import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.data.repository.OrderRepository
import com.renvato.angu.data.repository.QuotationRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A fresh in-memory AnguDatabase (the app's migrations registered) for each test. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class DataTest {
    lateinit var db: AnguDatabase
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun openDb() {
        db = Room.inMemoryDatabaseBuilder(app, AnguDatabase::class.java)
            .addMigrations(*AnguDatabase.ALL_MIGRATIONS)
            .allowMainThreadQueries()
            .build()
    }

    @After
    fun closeDb() = db.close()

    /**
     * Runs a suspending block to completion on the calling thread; test methods use it as their
     * expression body.
     */
    fun test(block: suspend () -> Unit) = runBlocking { block() }

    suspend fun customer(name: String = "Rahim", database: AnguDatabase = db): Long =
        CustomerRepository(database.customerDao(), database.auditLogDao()).addCustomer(name, nowEpochMs = 1_000)

    /** An ACCEPTED quotation with one line per quantity, at a rate of 1000 each. */
    suspend fun acceptedQuotation(vararg quantities: String): QuotationEntity {
        val quotations = QuotationRepository(db)
        val q = quotations.createDraft(customer(), nowEpochMs = 1_000)
        val items = quantities.map {
            // Quantity times 1000 gives the line total, for example "2.5" gives 2500; toLong drops
            // any fraction below one minor unit.
            val total = it.toBigDecimal().multiply(1000.toBigDecimal()).toLong()
            QuotationItemEntity(quotationId = 0, description = "Blind $it", quantity = it, rateMinor = 1000, lineTotalMinor = total)
        }
        val total = items.sumOf { it.lineTotalMinor }
        // The two zero arguments sit between the subtotal and the final total, and both of those
        // totals equal the sum of the lines.
        quotations.replaceItemsAndTotals(q.id, items, total, 0, 0, total, nowEpochMs = 2_000)
        return quotations.updateStatus(q.id, "ACCEPTED", nowEpochMs = 3_000)
    }

    suspend fun order(vararg quantities: String, advanceMinor: Long = 0): OrderEntity =
        OrderRepository(db).convertAcceptedQuotationToOrder(acceptedQuotation(*quantities).id, advanceMinor = advanceMinor, nowEpochMs = 4_000)
}
