/*
 * Issues sequential, zero-padded document numbers from one counter row per sequence name, which
 * stores the next value to hand out. The helpers at the end fix the sequence name and prefix for
 * each document kind.
 */
package com.renvato.angu.data.repository

import com.renvato.angu.data.local.dao.DocumentSequenceDao
import com.renvato.angu.data.local.entity.DocumentSequenceEntity

/**
 * Monotonic document numbers scoped per sequence name.
 */
class DocumentNumbering(
    private val sequenceDao: DocumentSequenceDao,
) {

    suspend fun nextFormatted(sequenceName: String, prefix: String, width: Int = 5): String {
        val row = sequenceDao.get(sequenceName)
        // An existing row returns its stored value and saves that value plus one; a missing row
        // means first use, so 1 is returned and 2 stored.
        val n = if (row != null) {
            val current = row.nextValue
            sequenceDao.update(row.copy(nextValue = current + 1))
            current
        } else {
            sequenceDao.insert(DocumentSequenceEntity(name = sequenceName, nextValue = 2))
            1L
        }
        // padStart only pads, so 42 with width 5 gives "ORD-00042" while 123456 stays six digits.
        return prefix + n.toString().padStart(width, '0')
    }

    suspend fun nextQuotationNumber(): String = nextFormatted(DocumentSequences.QUOTATION, "QTN-")
    suspend fun nextOrderNumber(): String = nextFormatted(DocumentSequences.ORDER, "ORD-")
    suspend fun nextReceiptNumber(): String = nextFormatted(DocumentSequences.RECEIPT, "RCPT-")
    suspend fun nextDeliveryNumber(): String = nextFormatted(DocumentSequences.DELIVERY, "DLV-")
    suspend fun nextInstallationNumber(): String = nextFormatted(DocumentSequences.INSTALLATION, "INS-")
}
