/*
 * Converts the app's SQLite database and business profile into one JSON snapshot and back again.
 * tables() finds the user tables from sqlite_master, and both export and restore walk that list.
 * export reads every row with SELECT * and maps each cell by its stored type, writing blobs as
 * Base64. restore checks the format tag and schema version, then clears and refills every local
 * table in one transaction, keeping only keys that match the current columns from columns(). The
 * profile is saved after the commit, and Room's invalidation tracker is refreshed last.
 */
package com.renvato.angu.cloud

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.prefs.BusinessProfile
import com.renvato.angu.data.prefs.BusinessProfileStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * BackupService — turns the local business database into a portable snapshot JSON and
 * restores it back. Schema-agnostic: it walks whatever tables exist (via sqlite_master),
 * skipping SQLite and Room bookkeeping tables, so business tables are covered without
 * being hard-coded.
 */
class BackupService(
    private val db: AnguDatabase,
    private val profileStore: BusinessProfileStore,
) {
    companion object {
        const val FORMAT = "angu-business-backup"
        const val FORMAT_VERSION = 1
        /**
         * Exact names to exclude; tables() also drops any name starting with sqlite_.
         */
        private val SKIP = setOf("android_metadata", "room_master_table", "sqlite_sequence")
    }

    /**
     * Names come back in alphabetical order, so restore deletes and inserts in that order rather
     * than by foreign key dependency.
     */
    fun tables(): List<String> {
        val out = mutableListOf<String>()
        db.openHelper.readableDatabase
            .query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name")
            .use { c -> while (c.moveToNext()) c.getString(0).also { n -> if (n !in SKIP && !n.startsWith("sqlite_")) out += n } }
        return out
    }

    /** Latest local change epoch — max audit-log time or profile update, whichever is newer. */
    fun lastLocalChangeEpochMs(): Long {
        // MAX over an empty table yields one NULL row, which the isNull check turns into 0.
        val auditMax = db.openHelper.readableDatabase
            .query("SELECT MAX(createdAtEpochMs) FROM audit_logs")
            .use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L }
        // For example, audit max 1000 and profile 2000 gives 2000; with no audit rows the profile
        // time alone decides.
        return maxOf(auditMax, profileStore.load().updatedAtEpochMs)
    }

    /** True when none of the core business tables has rows (a table that can't be read counts as empty). */
    fun isLocalEmpty(): Boolean =
        listOf("customers", "orders", "quotations", "products").all { t ->
            runCatching {
                // COUNT(*) always returns one row; a missing table throws instead, and
                // getOrDefault(true) treats that as empty.
                db.openHelper.readableDatabase.query("SELECT COUNT(*) FROM `$t`")
                    .use { c -> c.moveToFirst() && c.getLong(0) == 0L }
            }.getOrDefault(true)
        }

    /** Serialise the full local database to a snapshot JSON object. */
    fun export(appVersion: String, nowEpochMs: Long = System.currentTimeMillis()): JSONObject {
        val sdb = db.openHelper.readableDatabase
        val tablesJson = JSONObject()
        // Running total across all tables, stored as rowCount in the header.
        var rows = 0
        for (t in tables()) {
            val arr = JSONArray()
            sdb.query("SELECT * FROM `$t`").use { c ->
                while (c.moveToNext()) {
                    val row = JSONObject()
                    for (i in 0 until c.columnCount) {
                        val name = c.getColumnName(i)
                        // The type is taken per cell, not per declared column, so one column may
                        // mix types across rows; text and anything unlisted go through getString.
                        when (c.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> row.put(name, JSONObject.NULL)
                            Cursor.FIELD_TYPE_INTEGER -> row.put(name, c.getLong(i))
                            Cursor.FIELD_TYPE_FLOAT -> row.put(name, c.getDouble(i))
                            // Restore decodes this text back to bytes only for columns whose
                            // declared type is BLOB.
                            Cursor.FIELD_TYPE_BLOB -> row.put(name, Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP))
                            else -> row.put(name, c.getString(i))
                        }
                    }
                    arr.put(row)
                    rows++
                }
            }
            tablesJson.put(t, arr)
        }
        val p = profileStore.load()
        return JSONObject()
            .put("format", FORMAT)
            .put("formatVersion", FORMAT_VERSION)
            .put("schemaVersion", sdb.version)
            .put("appVersion", appVersion)
            .put("exportedAtEpochMs", nowEpochMs)
            .put("rowCount", rows)
            .put("profile", profileJson(p))
            .put("tables", tablesJson)
    }

    /**
     * Reads only header fields, without checking the format tag; absent fields become 0 or an
     * empty string.
     */
    fun info(json: JSONObject) = BackupInfo(
        exportedAtEpochMs = json.optLong("exportedAtEpochMs"),
        schemaVersion = json.optInt("schemaVersion"),
        rowCount = json.optInt("rowCount"),
        appVersion = json.optString("appVersion"),
    )

    /** Replace the local database with the snapshot contents. Atomic — single failure rolls back. */
    fun restore(json: JSONObject) {
        // A missing format field reads as an empty string and fails here, before anything is
        // touched.
        require(json.optString("format") == FORMAT) { "Not an ANGU Business backup" }
        val sdb = db.openHelper.writableDatabase
        val snapVersion = json.optInt("schemaVersion")
        // Older or equal snapshots pass; snapshot version 3 against local 2 throws
        // IllegalArgumentException before any write.
        require(snapVersion <= sdb.version) { "Backup is from a newer app version — please update ANGU Business first." }
        // Throws if the tables object is absent, still before the transaction, so no data is
        // deleted.
        val tablesJson = json.getJSONObject("tables")
        val local = tables() // restore only into tables this app build knows about
        sdb.beginTransaction()
        try {
            // Foreign key checks wait until commit, so rows can be inserted in alphabetical table
            // order.
            sdb.execSQL("PRAGMA defer_foreign_keys = ON")
            // Every local table is emptied, including ones absent from the snapshot, which then
            // stay empty.
            for (t in local) sdb.execSQL("DELETE FROM `$t`")
            for (t in local) {
                val arr = tablesJson.optJSONArray(t) ?: continue
                // Maps column name to declared type, read once per table and used both to filter
                // keys and to spot BLOB columns.
                val cols = columns(t)
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val cv = ContentValues()
                    val keys = o.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        if (k !in cols) continue // tolerate columns added in newer snapshots
                        val v = o.get(k)
                        // JSON numbers arrive as Int, Long or Double by magnitude; Int is widened
                        // to Long and Boolean is stored as 1 or 0.
                        when (v) {
                            JSONObject.NULL -> cv.putNull(k)
                            is Int -> cv.put(k, v.toLong())
                            is Long -> cv.put(k, v)
                            is Double -> cv.put(k, v)
                            is Boolean -> cv.put(k, if (v) 1L else 0L)
                            // Export wrote blob columns as Base64 text, so they are decoded back to bytes.
                            else -> if (cols[k].equals("BLOB", ignoreCase = true)) cv.put(k, Base64.decode(v.toString(), Base64.NO_WRAP))
                                else cv.put(k, v.toString())
                        }
                    }
                    // If two snapshot rows share a key, the later one replaces the earlier.
                    sdb.insert(t, SQLiteDatabase.CONFLICT_REPLACE, cv)
                }
            }
            sdb.setTransactionSuccessful()
        } finally {
            // Without setTransactionSuccessful, for example after a decode error, ending the
            // transaction rolls back every delete and insert.
            sdb.endTransaction()
        }
        // Apply the backed-up business profile.
        json.optJSONObject("profile")?.let { profileStore.save(profileFrom(it), keepTimestamp = true) }
        // The writes used raw SQL, so Room observers are told to recheck table versions.
        db.invalidationTracker.refreshVersionsAsync()
    }

    private fun columns(t: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        db.openHelper.readableDatabase.query("PRAGMA table_info(`$t`)").use { c ->
            while (c.moveToNext()) out[c.getString(1)] = c.getString(2)
        }
        return out
    }

    private fun profileJson(p: BusinessProfile) = JSONObject()
        .put("businessName", p.businessName)
        .put("address", p.address)
        .put("phone", p.phone)
        .put("email", p.email)
        .put("logoPlaceholder", p.logoPlaceholder)
        .put("countryCode", p.countryCode)
        .put("currencyCode", p.currencyCode)
        .put("ownerName", p.ownerName)
        .put("shopType", p.shopType)
        .put("phoneDialCode", p.phoneDialCode)
        .put("updatedAtEpochMs", p.updatedAtEpochMs)

    /**
     * Absent fields default to an empty string or 0, except logoPlaceholder, which falls back to
     * "LOGO".
     */
    private fun profileFrom(o: JSONObject) = BusinessProfile(
        businessName = o.optString("businessName"),
        address = o.optString("address"),
        phone = o.optString("phone"),
        email = o.optString("email"),
        logoPlaceholder = o.optString("logoPlaceholder", "LOGO"),
        countryCode = o.optString("countryCode"),
        currencyCode = o.optString("currencyCode"),
        ownerName = o.optString("ownerName"),
        shopType = o.optString("shopType"),
        phoneDialCode = o.optString("phoneDialCode"),
        updatedAtEpochMs = o.optLong("updatedAtEpochMs"),
    )
}
