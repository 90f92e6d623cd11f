package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.CustomerEntity
import com.renvato.angu.data.repository.CustomerRepository
import kotlinx.coroutines.flow.first

class CustomerService(private val repo: CustomerRepository) {

    suspend fun listAll(): List<CustomerEntity> = repo.observeAll().first()

    suspend fun get(id: Long): CustomerEntity? = repo.getById(id)

    /**
     * Find customers matching [query] using tiered search:
     *  1. Exact name match (case-insensitive)
     *  2. Phone search (last 9 digits if ≥ 6 digits given)
     *  3. First-name match
     *  4. Substring fallback
     */
    suspend fun find(query: String): List<CustomerEntity> {
        // Trimmed and lowercased once, so every tier below compares case-insensitively.
        val q = query.trim().lowercase()
        if (q.isBlank()) return emptyList()
        val all = listAll()

        // 1. Exact name match
        val exact = all.filter { it.name.trim().lowercase() == q }
        // Each tier returns as soon as it matches, so an earlier tier always wins.
        if (exact.isNotEmpty()) return exact

        // 2. Phone search (only when ≥ 6 digits typed)
        val digits = q.filter { it.isDigit() }
        if (digits.length >= 6) {
            // "+971 50 123 4567" gives tail 501234567, which matches a stored "0501234567".
            val tail = digits.takeLast(9)
            val byPhone = all.filter { c ->
                c.phone?.filter { it.isDigit() }?.endsWith(tail) == true
            }
            // Without a phone match, digit queries fall through to the name tiers.
            if (byPhone.isNotEmpty()) return byPhone
        }

        // 3. First-name match: first word of customer name == query
        val firstNameMatches = all.filter { c ->
            c.name.lowercase().split(" ").firstOrNull() == q
        }
        if (firstNameMatches.isNotEmpty()) return firstNameMatches

        // 4. Substring fallback
        return all.filter { c -> c.name.lowercase().contains(q) }
    }

    suspend fun add(name: String, phone: String? = null, address: String? = null): Long =
        repo.addCustomer(name, phone, address = address)
}
