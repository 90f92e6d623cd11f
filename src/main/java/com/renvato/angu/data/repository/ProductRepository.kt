/*
 * Validates, trims and saves catalog products through ProductDao, then writes a matching
 * AuditLogEntity through AuditLogDao for each change. Reads go straight through to ProductDao.
 * Each write method builds or copies a ProductEntity and saves it. It then inserts an audit row
 * stamped with the same nowEpochMs. For creation, the audit insert must follow the product insert,
 * because it needs the generated id.
 */
package com.renvato.angu.data.repository

import com.renvato.angu.data.local.dao.AuditLogDao
import com.renvato.angu.data.local.dao.ProductDao
import com.renvato.angu.data.local.entity.AuditLogEntity
import com.renvato.angu.data.local.entity.ProductEntity
import kotlinx.coroutines.flow.Flow

/**
 * Product repository: catalog products (SKU, name, pricing), optionally
 * linked to a default unit and a default formula. Every change is audit-logged.
 */
class ProductRepository(
    private val productDao: ProductDao,
    private val auditLogDao: AuditLogDao
) {
    
    /**
     * Pass-through flows. What counts as active is decided by ProductDao's query, not here.
     */
    fun observeAll(): Flow<List<ProductEntity>> = productDao.observeAll()
    
    fun observeActive(): Flow<List<ProductEntity>> = productDao.observeActive()
    
    /**
     * Returns null for an unknown id, while the update methods throw in that case.
     */
    suspend fun getById(id: Long): ProductEntity? = productDao.getById(id)
    
    /**
     * Add a new product and record its creation in the audit log
     */
    suspend fun addProduct(
        sku: String,
        name: String,
        rateMinor: Long,
        purchaseRateMinor: Long = 0,
        description: String? = null,
        category: String? = null,
        unitLabel: String? = null,
        notes: String? = null,
        defaultUnitId: Long? = null,
        defaultFormulaId: Long? = null,
        isActive: Boolean = true,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Long {
        // All checks run before any DAO call, so a failing require throws IllegalArgumentException
        // and leaves no product or audit row. A whitespace-only SKU such as "   " fails here.
        require(sku.isNotBlank()) { "SKU required" }
        require(name.isNotBlank()) { "Product name required" }
        require(rateMinor >= 0) { "rateMinor must be >= 0" }
        require(purchaseRateMinor >= 0) { "purchaseRateMinor must be >= 0" }
        // Trimming happens after validation, so "  AB-1 " is stored and logged as "AB-1".
        val normalizedSku = sku.trim()
        val normalizedName = name.trim()
        // Optional text that is empty or only spaces becomes null, so blank and absent values are
        // stored alike.
        val normalizedCategory = category?.trim()?.takeIf { it.isNotBlank() }
        val normalizedUnitLabel = unitLabel?.trim()?.takeIf { it.isNotBlank() }
        val normalizedDescription = description?.trim()?.takeIf { it.isNotBlank() }
        val normalizedNotes = notes?.trim()?.takeIf { it.isNotBlank() }
        
        // Created and updated timestamps start equal.
        val product = ProductEntity(
            sku = normalizedSku,
            name = normalizedName,
            category = normalizedCategory,
            unitLabel = normalizedUnitLabel,
            description = normalizedDescription,
            notes = normalizedNotes,
            purchaseRateMinor = purchaseRateMinor,
            rateMinor = rateMinor,
            defaultUnitId = defaultUnitId,
            defaultFormulaId = defaultFormulaId,
            isActive = isActive,
            createdAtEpochMs = nowEpochMs,
            updatedAtEpochMs = nowEpochMs
        )
        
        // The id returned by the insert serves as both the audit entityId and the return value.
        val id = productDao.insert(product)
        
        // Audit log
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "product",
                entityId = id,
                action = "CREATE",
                summary = "Created product '$normalizedName' ($normalizedSku)",
                createdAtEpochMs = nowEpochMs
            )
        )
        
        return id
    }
    
    /**
     * Edit existing product (SKU immutable)
     */
    suspend fun updateProduct(
        id: Long,
        name: String,
        rateMinor: Long,
        purchaseRateMinor: Long = 0,
        category: String? = null,
        unitLabel: String? = null,
        notes: String? = null,
        description: String? = null,
        defaultUnitId: Long? = null,
        defaultFormulaId: Long? = null,
        isActive: Boolean = true,
        nowEpochMs: Long = System.currentTimeMillis()
    ): ProductEntity {
        // The lookup runs before argument checks, so a missing id throws IllegalStateException
        // even when the other arguments are also invalid.
        val existing = productDao.getById(id) ?: error("Product $id not found")
        require(name.isNotBlank()) { "Product name required" }
        require(rateMinor >= 0) { "rateMinor must be >= 0" }
        require(purchaseRateMinor >= 0) { "purchaseRateMinor must be >= 0" }
        
        // Only sku and createdAtEpochMs carry over from the stored row. Every other field takes
        // the argument value, so an omitted optional argument such as category sets that field to
        // null.
        val updated = existing.copy(
            name = name.trim(),
            category = category?.trim()?.takeIf { it.isNotBlank() },
            unitLabel = unitLabel?.trim()?.takeIf { it.isNotBlank() },
            description = description?.trim()?.takeIf { it.isNotBlank() },
            notes = notes?.trim()?.takeIf { it.isNotBlank() },
            purchaseRateMinor = purchaseRateMinor,
            rateMinor = rateMinor,
            defaultUnitId = defaultUnitId,
            defaultFormulaId = defaultFormulaId,
            isActive = isActive,
            updatedAtEpochMs = nowEpochMs
        )
        
        // The audit row is written only after this update returns.
        productDao.update(updated)
        
        // Audit log
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "product",
                entityId = id,
                action = "UPDATE",
                summary = "Updated product '${updated.name}'",
                createdAtEpochMs = nowEpochMs
            )
        )
        
        return updated
    }
    
    /**
     * Attach a formula to a product, or detach it when formulaId is null
     */
    suspend fun attachFormula(
        productId: Long,
        formulaId: Long?,
        nowEpochMs: Long = System.currentTimeMillis()
    ): ProductEntity {
        // A missing product throws IllegalStateException before anything is written.
        val product = productDao.getById(productId) ?: error("Product $productId not found")
        // Only the formula link and timestamp change. formulaId is not checked against any formula
        // table here, and null clears the link.
        val updated = product.copy(defaultFormulaId = formulaId, updatedAtEpochMs = nowEpochMs)
        productDao.update(updated)
        
        // Audit log
        auditLogDao.insert(
            AuditLogEntity(
                entityType = "product",
                entityId = productId,
                action = "UPDATE",
                summary = if (formulaId == null) "Detached formula from product '${product.name}'"
                          else "Attached formula $formulaId to product '${product.name}'",
                createdAtEpochMs = nowEpochMs
            )
        )
        
        // The audit summary uses the name read before the copy, which is unchanged since only the
        // formula and timestamp were altered.
        return updated
    }
}
