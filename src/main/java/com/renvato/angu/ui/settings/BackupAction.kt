/*
 * Starts a cloud backup and drops any exception it throws.
 */
package com.renvato.angu.ui.settings

import com.renvato.angu.cloud.CloudSyncManager

private suspend fun backupAction(sync: CloudSyncManager) {
    runCatching { sync.backupNow() }
}
