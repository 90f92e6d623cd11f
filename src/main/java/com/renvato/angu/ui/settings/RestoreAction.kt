/*
 * Restores the latest cloud backup, then reapplies the stored base currency, clears the restore
 * offer and calls onDone.
 */
package com.renvato.angu.ui.settings

import androidx.compose.runtime.MutableState

import com.renvato.angu.cloud.CloudSyncManager
import com.renvato.angu.di.AppContainer
import com.renvato.angu.domain.model.MoneyFormat

private suspend fun restoreAction(
    container: AppContainer,
    onDone: () -> Unit,
    sync: CloudSyncManager,
    msg: MutableState<String?>,
    restoreOffer: MutableState<String?>,
) {
    msg.value = runCatching { sync.restoreLatest(); "Restored ✅" }.getOrElse { it.friendly() }
    // Runs whether the restore succeeded or failed, and a blank stored currency code leaves the
    // base currency as it was.
    container.businessProfileStore.load().currencyCode.takeIf { it.isNotBlank() }
        ?.let { MoneyFormat.setBaseCurrency(it) }
    restoreOffer.value = null
    onDone()
}
