/*
 * Defines the app's Room database: the 26 entity tables it holds, the DAO getters, and the schema
 * steps that carry a database file from version 1 up to version 7. When an older file is opened,
 * Room takes the steps it needs from ALL_MIGRATIONS and runs them one version at a time. After
 * that, it checks that the resulting tables, columns and indexes match the entity classes. Three
 * builder functions open the database. Two of them open a named file and add the migration chain.
 * The in-memory one starts empty, so Room creates it straight from the entities and needs no
 * migrations.
 */
package com.renvato.angu.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.renvato.angu.data.local.dao.AuditLogDao
import com.renvato.angu.data.local.dao.CustomerDao
import com.renvato.angu.data.local.dao.DeliveryDao
import com.renvato.angu.data.local.dao.DocumentSequenceDao
import com.renvato.angu.data.local.dao.FormulaDao
import com.renvato.angu.data.local.dao.InstallationDao
import com.renvato.angu.data.local.dao.MeasurementDao
import com.renvato.angu.data.local.dao.OrderDao
import com.renvato.angu.data.local.dao.PaymentDao
import com.renvato.angu.data.local.dao.ProductDao
import com.renvato.angu.data.local.dao.QuotationDao
import com.renvato.angu.data.local.dao.StaffDao
import com.renvato.angu.data.local.dao.StockDao
import com.renvato.angu.data.local.dao.SupplierDao
import com.renvato.angu.data.local.dao.UnitDao
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.CustomerEntity
import com.renvato.angu.data.local.entity.DeliveryEntity
import com.renvato.angu.data.local.entity.DeliveryItemEntity
import com.renvato.angu.data.local.entity.DocumentSequenceEntity
import com.renvato.angu.data.local.entity.FormulaEntity
import com.renvato.angu.data.local.entity.FormulaVariableEntity
import com.renvato.angu.data.local.entity.InstallationChecklistItemEntity
import com.renvato.angu.data.local.entity.InstallationEntity
import com.renvato.angu.data.local.entity.MeasurementEntity
import com.renvato.angu.data.local.entity.MeasurementLineEntity
import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.data.local.entity.OrderItemEntity
import com.renvato.angu.data.local.entity.PaymentEntity
import com.renvato.angu.data.local.entity.ProductEntity
import com.renvato.angu.data.local.entity.ProductUnitConversionEntity
import com.renvato.angu.data.local.entity.PurchaseEntity
import com.renvato.angu.data.local.entity.PurchaseItemEntity
import com.renvato.angu.data.local.entity.QuotationEntity
import com.renvato.angu.data.local.entity.QuotationItemEntity
import com.renvato.angu.data.local.entity.StaffEntity
import com.renvato.angu.data.local.entity.StaffTaskEntity
import com.renvato.angu.data.local.entity.StockItemEntity
import com.renvato.angu.data.local.entity.StockMovementEntity
import com.renvato.angu.data.local.entity.SupplierEntity
import com.renvato.angu.data.local.entity.UnitEntity

/**
 * The version must equal the end version of the last migration, which is 7 here. A schema change
 * needs a new Migration ending at the new number, appended to ALL_MIGRATIONS, or opening an older
 * file fails. Listing an entity here is what makes Room create and validate its table.
 * exportSchema makes Room's processor write each version's schema as JSON when a schema location
 * is configured.
 */
@Database(
    entities = [
        CustomerEntity::class,
        ProductEntity::class,
        StockItemEntity::class,
        StockMovementEntity::class,
        UnitEntity::class,
        ProductUnitConversionEntity::class,
        FormulaEntity::class,
        FormulaVariableEntity::class,
        QuotationEntity::class,
        QuotationItemEntity::class,
        OrderEntity::class,
        OrderItemEntity::class,
        PaymentEntity::class,
        DeliveryEntity::class,
        DeliveryItemEntity::class,
        InstallationEntity::class,
        InstallationChecklistItemEntity::class,
        StaffEntity::class,
        StaffTaskEntity::class,
        MeasurementEntity::class,
        MeasurementLineEntity::class,
        SupplierEntity::class,
        PurchaseEntity::class,
        PurchaseItemEntity::class,
        AuditLogEntity::class,
        DocumentSequenceEntity::class,
    ],
    version = 7,
    exportSchema = true,
)
/**
 * Room generates the concrete subclass at build time, including the body of each abstract DAO
 * getter below. The companion's builders create the instances.
 */
abstract class AnguDatabase : RoomDatabase() {
    abstract fun customerDao(): CustomerDao
    abstract fun productDao(): ProductDao
    abstract fun stockDao(): StockDao
    abstract fun unitDao(): UnitDao
    abstract fun formulaDao(): FormulaDao
    abstract fun quotationDao(): QuotationDao
    abstract fun orderDao(): OrderDao
    abstract fun paymentDao(): PaymentDao
    abstract fun deliveryDao(): DeliveryDao
    abstract fun installationDao(): InstallationDao
    abstract fun staffDao(): StaffDao
    abstract fun measurementDao(): MeasurementDao
    abstract fun supplierDao(): SupplierDao
    abstract fun auditLogDao(): AuditLogDao
    abstract fun documentSequenceDao(): DocumentSequenceDao

    companion object {
        /**
         * This is the default file name used by build. buildFileBacked takes its name explicitly,
         * so passing a different name there gives a separate database file.
         */
        const val DB_NAME = "angu_business.db"

        /**
         * SQLite requires a default when ALTER TABLE adds a NOT NULL column. So every quotation
         * row that exists at migration time gets a discountMinor of 0, and the later order
         * statements do the same for orders.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Quotation/Order header-level discount.
                db.execSQL("ALTER TABLE quotations ADD COLUMN discountMinor INTEGER NOT NULL DEFAULT 0")

                // Per-line discount on quotation and order items.
                db.execSQL("ALTER TABLE quotation_items ADD COLUMN discountMinor INTEGER NOT NULL DEFAULT 0")
                // This column is nullable with no default, so existing quotation lines read back
                // with no formula variables.
                db.execSQL("ALTER TABLE quotation_items ADD COLUMN formulaVariablesJson TEXT")

                // Orders and their lines get the same zero default as quotations. New rows
                // inserted through the entities supply their own value.
                db.execSQL("ALTER TABLE orders ADD COLUMN discountMinor INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE order_items ADD COLUMN discountMinor INTEGER NOT NULL DEFAULT 0")
                // The document_sequences table is keyed by name, so there is one row per name
                // holding nextValue. This step seeds no rows, so the table is empty right after
                // migrating.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS document_sequences (
                        name TEXT NOT NULL PRIMARY KEY,
                        nextValue INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Room opens SQLite with foreign key enforcement on for schemas that declare foreign keys.
         * So the RESTRICT and CASCADE rules below apply at run time, not just on paper.
         */
        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every order that existed before version 3 is marked NOT_DELIVERED, whatever its
                // actual state.
                db.execSQL("ALTER TABLE orders ADD COLUMN fulfilmentStatus TEXT NOT NULL DEFAULT 'NOT_DELIVERED'")
                // ON DELETE RESTRICT on orderId means an order that still has deliveries cannot be
                // deleted. Its deliveries have to go first.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `deliveries` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `number` TEXT NOT NULL,
                        `orderId` INTEGER NOT NULL,
                        `scheduledDate` TEXT NOT NULL,
                        `timeWindow` TEXT,
                        `addressText` TEXT NOT NULL,
                        `contactNote` TEXT,
                        `assignedStaff` TEXT,
                        `status` TEXT NOT NULL,
                        `notes` TEXT,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        FOREIGN KEY(`orderId`) REFERENCES `orders`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT
                    )
                    """.trimIndent()
                )
                // The unique index makes a second delivery with the same number fail on insert.
                // The other indexes only speed up lookups by order, status and date.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_deliveries_number` ON `deliveries` (`number`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_deliveries_orderId` ON `deliveries` (`orderId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_deliveries_status` ON `deliveries` (`status`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_deliveries_scheduledDate` ON `deliveries` (`scheduledDate`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_deliveries_createdAtEpochMs` ON `deliveries` (`createdAtEpochMs`)")
                // Deleting a delivery removes its items through CASCADE. An order item that any
                // delivery line points at cannot be deleted, because of RESTRICT.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `delivery_items` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `deliveryId` INTEGER NOT NULL,
                        `orderItemId` INTEGER NOT NULL,
                        `quantityDelivered` TEXT NOT NULL,
                        FOREIGN KEY(`deliveryId`) REFERENCES `deliveries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(`orderItemId`) REFERENCES `order_items`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_items_deliveryId` ON `delivery_items` (`deliveryId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_items_orderItemId` ON `delivery_items` (`orderItemId`)")

                // Installations also block deleting their order. Deleting the linked delivery only
                // sets deliveryId to NULL, and the installation row stays.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `installations` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `number` TEXT NOT NULL,
                        `orderId` INTEGER NOT NULL,
                        `deliveryId` INTEGER,
                        `scheduledDate` TEXT NOT NULL,
                        `timeWindow` TEXT,
                        `assignedStaff` TEXT,
                        `status` TEXT NOT NULL,
                        `completionNote` TEXT,
                        `customerSignOff` INTEGER NOT NULL DEFAULT 0,
                        `notes` TEXT,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        FOREIGN KEY(`orderId`) REFERENCES `orders`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT,
                        FOREIGN KEY(`deliveryId`) REFERENCES `deliveries`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                // Installation numbers are unique just like delivery numbers, so a duplicate
                // number fails on insert.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_installations_number` ON `installations` (`number`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_installations_orderId` ON `installations` (`orderId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_installations_deliveryId` ON `installations` (`deliveryId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_installations_status` ON `installations` (`status`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_installations_scheduledDate` ON `installations` (`scheduledDate`)")
                // Checklist rows belong to one installation and disappear with it through CASCADE.
                // isDone starts at 0, meaning not done.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `installation_checklist_items` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `installationId` INTEGER NOT NULL,
                        `label` TEXT NOT NULL,
                        `isDone` INTEGER NOT NULL DEFAULT 0,
                        `sortOrder` INTEGER NOT NULL,
                        FOREIGN KEY(`installationId`) REFERENCES `installations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Room compares index names and columns with the entity definitions after
                // migrating. If any of these names differ, opening the database fails.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_installation_checklist_items_installationId` ON `installation_checklist_items` (`installationId`)")
            }
        }

        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The new product columns are nullable, so existing rows need no default and read
                // back as null.
                db.execSQL("ALTER TABLE products ADD COLUMN category TEXT")
                db.execSQL("ALTER TABLE products ADD COLUMN unitLabel TEXT")
                db.execSQL("ALTER TABLE products ADD COLUMN notes TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_products_category` ON `products` (`category`)")

                // Existing formulas get 0 for both timestamps. When sorted by these columns, they
                // come before any formula created afterwards.
                db.execSQL("ALTER TABLE formulas ADD COLUMN createdAtEpochMs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE formulas ADD COLUMN updatedAtEpochMs INTEGER NOT NULL DEFAULT 0")
                // The required flag defaults to 1 (true) and sortOrder to 0. Deleting a formula
                // removes its variables through CASCADE.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `formula_variables` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `formulaId` INTEGER NOT NULL,
                        `name` TEXT NOT NULL,
                        `label` TEXT NOT NULL,
                        `unit` TEXT,
                        `defaultValue` TEXT,
                        `required` INTEGER NOT NULL DEFAULT 1,
                        `sortOrder` INTEGER NOT NULL DEFAULT 0,
                        FOREIGN KEY(`formulaId`) REFERENCES `formulas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_formula_variables_formulaId` ON `formula_variables` (`formulaId`)")
                // Each name can appear only once per formula, though two formulas may share a
                // name. For example, inserting (formulaId 3, "width") twice fails on the second
                // insert.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_formula_variables_formulaId_name` ON `formula_variables` (`formulaId`, `name`)")

                // SQLite's ALTER TABLE cannot add foreign key constraints to an existing table, so
                // the table is rebuilt in four steps: create the new shape, copy the rows, drop
                // the old table, rename. The order matters. Dropping first would lose the rows,
                // and renaming before the drop would clash with the existing name.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `measurement_lines_new` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `measurementId` INTEGER NOT NULL,
                        `name` TEXT NOT NULL,
                        `quantity` TEXT NOT NULL,
                        `unitId` INTEGER,
                        `notes` TEXT,
                        `productId` INTEGER,
                        `formulaId` INTEGER,
                        `locationLabel` TEXT,
                        `inputVariablesJson` TEXT,
                        `rateMinor` INTEGER NOT NULL DEFAULT 0,
                        FOREIGN KEY(`measurementId`) REFERENCES `measurements`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(`unitId`) REFERENCES `units`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(`productId`) REFERENCES `products`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(`formulaId`) REFERENCES `formulas`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                // Ids are copied unchanged, so anything that refers to a line by id still finds
                // it. The four new link columns start as NULL and rateMinor starts at 0. For
                // example, an old row (id 5, measurementId 2, quantity '3') becomes (5, 2, …,
                // NULL, NULL, NULL, NULL, 0).
                db.execSQL(
                    """
                    INSERT INTO measurement_lines_new
                        (id, measurementId, name, quantity, unitId, notes, productId, formulaId, locationLabel, inputVariablesJson, rateMinor)
                    SELECT id, measurementId, name, quantity, unitId, notes, NULL, NULL, NULL, NULL, 0
                    FROM measurement_lines
                    """.trimIndent()
                )
                // Dropping the old table also drops its indexes. That is why all four indexes are
                // created after the rename.
                db.execSQL("DROP TABLE measurement_lines")
                db.execSQL("ALTER TABLE measurement_lines_new RENAME TO measurement_lines")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_measurement_lines_measurementId` ON `measurement_lines` (`measurementId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_measurement_lines_unitId` ON `measurement_lines` (`unitId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_measurement_lines_productId` ON `measurement_lines` (`productId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_measurement_lines_formulaId` ON `measurement_lines` (`formulaId`)")
            }
        }

        /**
         * This migration only adds columns, so existing rows keep their data and pick up the
         * defaults.
         */
        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing products get a purchaseRateMinor of 0 until someone edits them.
                db.execSQL("ALTER TABLE products ADD COLUMN purchaseRateMinor INTEGER NOT NULL DEFAULT 0")

                // All orders that exist at migration time start in PRODUCTION. The other two new
                // columns stay null for them.
                db.execSQL("ALTER TABLE orders ADD COLUMN productionStatus TEXT NOT NULL DEFAULT 'PRODUCTION'")
                db.execSQL("ALTER TABLE orders ADD COLUMN expectedDeliveryDate TEXT")
                db.execSQL("ALTER TABLE orders ADD COLUMN assignedStaff TEXT")
            }
        }

        val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Quantities in this schema are stored as TEXT, as with quantity and
                // quantityDelivered. So the default here is the string '0', not a number, and
                // existing stock items start with that value.
                db.execSQL("ALTER TABLE stock_items ADD COLUMN reservedQuantity TEXT NOT NULL DEFAULT '0'")
                db.execSQL("ALTER TABLE suppliers ADD COLUMN address TEXT")
            }
        }

        /**
         * Both staff tables are new here. CREATE TABLE IF NOT EXISTS leaves an existing table of
         * the same name untouched.
         */
        val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // active has no SQL default. Every insert must supply it, which inserts made
                // through the entity do.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `staff` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT NOT NULL,
                        `phone` TEXT,
                        `role` TEXT,
                        `active` INTEGER NOT NULL,
                        `notes` TEXT,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // These plain indexes only serve lookups by name and by active flag. Neither one
                // enforces uniqueness.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_name` ON `staff` (`name`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_active` ON `staff` (`active`)")
                // Every link on a task is nullable with SET NULL. Deleting a staff member, order
                // or customer keeps the task and just clears that link, instead of blocking the
                // delete or removing the task.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `staff_tasks` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `title` TEXT NOT NULL,
                        `staffId` INTEGER,
                        `orderId` INTEGER,
                        `customerId` INTEGER,
                        `dueDate` TEXT,
                        `dueTime` TEXT,
                        `status` TEXT NOT NULL,
                        `notes` TEXT,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        FOREIGN KEY(`staffId`) REFERENCES `staff`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(`orderId`) REFERENCES `orders`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(`customerId`) REFERENCES `customers`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                // The indexes cover each foreign key column plus status and dueDate. The names
                // must match the entity indexes for Room's check to pass.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_tasks_staffId` ON `staff_tasks` (`staffId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_tasks_orderId` ON `staff_tasks` (`orderId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_tasks_customerId` ON `staff_tasks` (`customerId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_tasks_status` ON `staff_tasks` (`status`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_tasks_dueDate` ON `staff_tasks` (`dueDate`)")
            }
        }

        /**
         * The order of this array does not decide the run order, because Room chains steps by
         * their start and end versions. Even so, every step from 1 to 7 must be here: an upgrade
         * that crosses a missing step cannot find a path.
         */
        val ALL_MIGRATIONS: Array<Migration> = arrayOf(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
            MIGRATION_6_7,
        )

        /**
         * The application context is used so the database never holds on to a short-lived context.
         * No destructive fallback is configured, so a missing migration path makes opening fail
         * rather than wiping the file.
         */
        fun build(context: Context, name: String = DB_NAME): AnguDatabase =
            Room.databaseBuilder(context.applicationContext, AnguDatabase::class.java, name)
                .addMigrations(*ALL_MIGRATIONS)
                .build()

        /** In-memory database that allows queries on the main thread. */
        fun buildInMemory(context: Context): AnguDatabase =
            Room.inMemoryDatabaseBuilder(context.applicationContext, AnguDatabase::class.java)
                .allowMainThreadQueries()
                .build()

        /**
         * Works like build, but the name is required and main-thread queries are allowed, so
         * queries may block the caller's thread. Unlike the in-memory variant, it keeps data on
         * disk and runs the same migration chain.
         */
        fun buildFileBacked(context: Context, name: String): AnguDatabase =
            Room.databaseBuilder(context.applicationContext, AnguDatabase::class.java, name)
                .addMigrations(*ALL_MIGRATIONS)
                .allowMainThreadQueries()
                .build()
    }
}
