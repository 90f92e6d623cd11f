/*
 * Handles the product catalog through ProductRepository and checks any referenced formula against
 * FormulaRepository first. Creation validates the name and rates, generates a SKU when none is
 * given, inserts the product and re-reads the stored row. Update and attach run the same formula
 * check and return whatever the repository gives back, which can be null.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.ProductEntity
import com.renvato.angu.data.repository.FormulaRepository
import com.renvato.angu.data.repository.ProductRepository
import kotlinx.coroutines.flow.Flow

/** Product catalog CRUD plus the formula-attachment rule. */
class ProductService(
    private val productRepository: ProductRepository,
    private val formulaRepository: FormulaRepository,
) {

    fun observeProducts(): Flow<List<ProductEntity>> = productRepository.observeAll()

    fun observeActiveProducts(): Flow<List<ProductEntity>> = productRepository.observeActive()

    suspend fun getProduct(id: Long): ProductEntity? = productRepository.getById(id)

    suspend fun create(
        name: String,
        rateMinor: Long,
        purchaseRateMinor: Long = 0L,
        category: String? = null,
        unitLabel: String? = null,
        notes: String? = null,
        defaultFormulaId: Long? = null,
        isActive: Boolean = true,
        sku: String? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): ProductEntity {
        // Each require throws IllegalArgumentException; zero rates are allowed.
        require(name.isNotBlank()) { "Product name required" }
        require(rateMinor >= 0) { "Selling rate must be >= 0" }
        require(purchaseRateMinor >= 0) { "Purchase rate must be >= 0" }
        // A null formula id skips the lookup; a missing formula throws IllegalStateException
        // before anything is written.
        if (defaultFormulaId != null) {
            checkNotNull(formulaRepository.getById(defaultFormulaId)) { "Formula $defaultFormulaId not found" }
        }
        // A null or blank SKU becomes "P-" plus the last ten digits of the timestamp, so
        // 1234567890123 yields "P-4567890123"; " AB " becomes "AB".
        val resolvedSku = sku?.trim().orEmpty().ifBlank { "P-${nowEpochMs.toString().takeLast(10)}" }
        val id = productRepository.addProduct(
            sku = resolvedSku,
            name = name,
            rateMinor = rateMinor,
            purchaseRateMinor = purchaseRateMinor,
            category = category,
            unitLabel = unitLabel,
            notes = notes,
            defaultFormulaId = defaultFormulaId,
            isActive = isActive,
            nowEpochMs = nowEpochMs,
        )
        // Returns the row as stored rather than rebuilding it from the arguments; the non-null
        // assertion throws NullPointerException if the new id cannot be read back.
        return productRepository.getById(id)!!
    }

    suspend fun update(
        id: Long,
        name: String,
        rateMinor: Long,
        purchaseRateMinor: Long = 0L,
        category: String? = null,
        unitLabel: String? = null,
        notes: String? = null,
        defaultFormulaId: Long? = null,
        isActive: Boolean = true,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): ProductEntity? {
        // Unlike create, update does not check the name or rates; only the formula reference is
        // validated here.
        if (defaultFormulaId != null) {
            checkNotNull(formulaRepository.getById(defaultFormulaId)) { "Formula $defaultFormulaId not found" }
        }
        // A null result from the repository is passed through to the caller unchanged.
        return productRepository.updateProduct(
            id = id,
            name = name,
            rateMinor = rateMinor,
            purchaseRateMinor = purchaseRateMinor,
            category = category,
            unitLabel = unitLabel,
            notes = notes,
            defaultFormulaId = defaultFormulaId,
            isActive = isActive,
            nowEpochMs = nowEpochMs,
        )
    }

    suspend fun attachFormula(productId: Long, formulaId: Long?): ProductEntity? {
        // A null formulaId skips validation and is passed to the repository as null.
        if (formulaId != null) {
            checkNotNull(formulaRepository.getById(formulaId)) { "Formula $formulaId not found" }
        }
        return productRepository.attachFormula(productId, formulaId)
    }
}
