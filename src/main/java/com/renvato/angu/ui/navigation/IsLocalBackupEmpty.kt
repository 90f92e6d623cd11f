package com.renvato.angu.ui.navigation

import com.renvato.angu.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the backup service whether local data is empty, on the IO dispatcher. */
internal suspend fun isLocalBackupEmpty(container: AppContainer): Boolean = withContext(Dispatchers.IO) {
    // Runs on Dispatchers.IO, so callers may invoke it from the main thread.
    container.backupService.isLocalEmpty()
}
