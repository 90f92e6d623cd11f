/*
 * Wraps the installation and order repositories for the domain layer. Reads and scheduling pass
 * straight through to InstallationRepository. Status changes and completion first load the
 * installation, parse its stored status string and check the move with InstallationTransitions
 * before writing. A missing installation or order throws IllegalStateException through error().
 * Time defaults to the current clock but can be passed in for repeatable timestamps.
 */
package com.renvato.angu.domain.service

import com.renvato.angu.data.local.entity.InstallationEntity
import com.renvato.angu.data.repository.InstallationRepository
import com.renvato.angu.data.repository.OrderRepository
import com.renvato.angu.domain.model.InstallationStatus
import com.renvato.angu.domain.status.InstallationTransitions

class InstallationService(
    private val installationRepository: InstallationRepository,
    private val orderRepository: OrderRepository,
) {

    fun observeInstallations() = installationRepository.observeAll()

    suspend fun listInstallations() = installationRepository.listAll()

    suspend fun forOrder(orderId: Long) = installationRepository.forOrder(orderId)

    suspend fun forDelivery(deliveryId: Long) = installationRepository.forDelivery(deliveryId)

    suspend fun getInstallation(id: Long): InstallationDetail? {
        // Returns null rather than throwing when the installation is absent, and fetches the
        // checklist only after the installation is found.
        val installation = installationRepository.getById(id) ?: return null
        return InstallationDetail(
            installation = installation,
            checklist = installationRepository.getChecklist(id),
        )
    }

    /**
     * Does no transition or order check of its own, so any validation of the date, labels or order
     * is left to the repository.
     */
    suspend fun scheduleInstallation(
        orderId: Long,
        scheduledDate: String,
        checklistLabels: List<String>,
        deliveryId: Long? = null,
        timeWindow: String? = null,
        assignedStaff: String? = null,
        notes: String? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
    ) = installationRepository.scheduleInstallation(
        orderId = orderId,
        scheduledDate = scheduledDate,
        checklistLabels = checklistLabels,
        deliveryId = deliveryId,
        timeWindow = timeWindow,
        assignedStaff = assignedStaff,
        notes = notes,
        nowEpochMs = nowEpochMs,
    )

    /**
     * The repository write happens only after requireTransition returns, so a rejected move leaves
     * the stored status untouched. The new status is stored as the enum name.
     */
    suspend fun updateStatus(
        installationId: Long,
        to: InstallationStatus,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): InstallationEntity {
        val installation = installationRepository.getById(installationId)
            ?: error("Installation $installationId not found")
        val from = InstallationTransitions.parse(installation.status)
        InstallationTransitions.requireTransition(from, to)
        return installationRepository.updateStatus(installationId, to.name, nowEpochMs)
    }

    suspend fun completeInstallation(
        installationId: Long,
        completionNote: String,
        customerSignOff: Boolean,
        checklistDoneIds: Set<Long> = emptySet(),
        nowEpochMs: Long = System.currentTimeMillis(),
    ): InstallationEntity {
        val installation = installationRepository.getById(installationId)
            ?: error("Installation $installationId not found")
        val from = InstallationTransitions.parse(installation.status)
        // Applies the same transition rule as updateStatus with COMPLETED as the target, so
        // completion cannot bypass the allowed status moves.
        InstallationTransitions.requireTransition(from, InstallationStatus.COMPLETED)
        // Only checks that the order exists and then discards it, so a missing order throws before
        // anything is written.
        orderRepository.getById(installation.orderId) ?: error("Order ${installation.orderId} not found")
        return installationRepository.completeInstallation(
            installationId = installationId,
            completionNote = completionNote,
            customerSignOff = customerSignOff,
            checklistDoneIds = checklistDoneIds,
            nowEpochMs = nowEpochMs,
        )
    }

    /**
     * Reads the order without writing anything, and throws if the order is missing.
     */
    suspend fun previewSchedule(orderId: Long): Map<String, Any?> {
        val order = orderRepository.getById(orderId) ?: error("Order $orderId not found")
        return mapOf("orderId" to orderId, "orderNumber" to order.number, "orderStatus" to order.status)
    }
}
