/*
 * Covers the on-disk database build, its migrations, document numbering, and the rules of the
 * settings and business profile stores. The migration test first writes real rows through the
 * current schema. It then uses raw SQLite to remove what later versions added, so that reopening
 * has to run every migration up to version 7 over existing data.
 */
package com.renvato.angu.data

import android.database.sqlite.SQLiteDatabase
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.local.entity.MeasurementEntity
import com.renvato.angu.data.prefs.AppSettings
import com.renvato.angu.data.prefs.AppSettingsStore
import com.renvato.angu.data.prefs.BusinessProfile
import com.renvato.angu.data.prefs.BusinessProfileStore
import com.renvato.angu.data.repository.DocumentNumbering
import com.renvato.angu.data.repository.MeasurementRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DatabaseTest : DataTest() {

    /** Opens angu_business.db fresh, takes it back to a version-1 shape, and reopens it through ALL_MIGRATIONS. */
    @Test
    fun buildOpensFreshAndMigratesFromVersion1() = test {
        // build writes to the app's database file, not DataTest's in-memory db, so the file must
        // be closed before raw SQLite edits it.
        var file = AnguDatabase.build(app)
        assertEquals(0L, file.customerDao().count())
        val customerId = customer(database = file)
        file.measurementDao().insertMeasurement(MeasurementEntity(customerId = customerId, createdAtEpochMs = 1))
        file.close()

        val path = app.getDatabasePath(AnguDatabase.DB_NAME).path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use { raw ->
            listOf("staff_tasks", "staff", "installation_checklist_items", "installations", "delivery_items",
                "deliveries", "formula_variables", "document_sequences", "measurement_lines").forEach { raw.execSQL("DROP TABLE $it") }
            // Recreates measurement_lines without rateMinor and inserts one old row; after the
            // migration that row must read back with rate 0.
            raw.execSQL("CREATE TABLE measurement_lines (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, measurementId INTEGER NOT NULL, name TEXT NOT NULL, quantity TEXT NOT NULL, unitId INTEGER, notes TEXT)")
            raw.execSQL("INSERT INTO measurement_lines (measurementId, name, quantity, notes) VALUES (?, ?, ?, ?)", arrayOf(1L, "Width", "42", "old"))
            raw.execSQL("DROP INDEX index_products_category")
            mapOf(
                "quotations" to "discountMinor", "quotation_items" to "discountMinor,formulaVariablesJson",
                "orders" to "discountMinor,fulfilmentStatus,productionStatus,expectedDeliveryDate,assignedStaff",
                "order_items" to "discountMinor", "products" to "category,unitLabel,notes,purchaseRateMinor",
                "formulas" to "createdAtEpochMs,updatedAtEpochMs", "stock_items" to "reservedQuantity", "suppliers" to "address",
            ).forEach { (t, cols) -> cols.split(",").forEach { raw.execSQL("ALTER TABLE $t DROP COLUMN $it") } }
            // Room reads the SQLite user version, so setting it to 1 makes the next open run the
            // migrations from version 1.
            raw.version = 1
        }

        file = AnguDatabase.build(app)
        val line = MeasurementRepository(file).getDetail(1)!!.lines.single()
        assertEquals(listOf("Width", "42", "old", 0L), listOf(line.name, line.quantity, line.notes, line.rateMinor))
        assertEquals("Rahim", file.customerDao().getById(customerId)!!.name)
        // The sequences table was dropped, so the first delivery number after migration starts at
        // 1 again.
        assertEquals("DLV-00001", DocumentNumbering(file.documentSequenceDao()).nextDeliveryNumber())
        assertEquals(7, file.openHelper.readableDatabase.version)
        file.close()
    }

    @Test
    fun documentNumbersCountPerSequenceAndPad() = test {
        val numbering = DocumentNumbering(db.documentSequenceDao())
        assertEquals("QTN-00001", numbering.nextQuotationNumber())
        assertEquals("QTN-00002", numbering.nextQuotationNumber())
        assertEquals("ORD-00001", numbering.nextOrderNumber())
        // Takes a sequence key, a prefix and a pad width; width 1 gives P-1, while the named
        // methods pad to five digits.
        assertEquals("P-1", numbering.nextFormatted("p", "P-", width = 1))
    }

    @Test
    fun settingsAndProfileStoresKeepTheirRules() {
        val settings = AppSettingsStore(app)
        // The out-of-range hour 30 is stored as 23 and the URL is trimmed, as the assertion below
        // checks.
        settings.save(AppSettings(reminderHour = 30, aiServerUrl = " http://ai.local ", syncEnabled = true))
        // The earlier values survive alongside the two new flags, so update works from the stored
        // settings.
        settings.update { it.copy(guideSeen = true, skippedLogin = true) }
        val s = settings.load()
        assertEquals(listOf(23, "http://ai.local", true, true, true), listOf(s.reminderHour, s.aiServerUrl, s.syncEnabled, s.guideSeen, s.skippedLogin))

        val profiles = BusinessProfileStore(app)
        // Text is trimmed, the country and currency codes are uppercased, and the blank logo
        // placeholder becomes LOGO.
        val profile = BusinessProfile(businessName = " Angu Shop ", countryCode = " ae ", currencyCode = "aed", logoPlaceholder = " ", updatedAtEpochMs = 77)
        // save stamps updatedAt with nowEpochMs, giving 500 instead of the profile's 77, unless
        // keepTimestamp is set, as below.
        profiles.save(profile, nowEpochMs = 500)
        val p = profiles.load()
        assertEquals(listOf("Angu Shop", "AE", "AED", "LOGO", 500L), listOf(p.businessName, p.countryCode, p.currencyCode, p.logoPlaceholder, p.updatedAtEpochMs))
        assertTrue(p.isComplete())
        profiles.save(profile, nowEpochMs = 900, keepTimestamp = true)
        assertEquals(77L, profiles.load().updatedAtEpochMs)
    }
}
