/*
 * Asks the sync manager for a password reset email for the entered address, then shows a
 * confirmation or friendly error message.
 */
package com.renvato.angu.ui.settings

import androidx.compose.runtime.MutableState

import com.renvato.angu.cloud.CloudSyncManager

private suspend fun resetPasswordAction(sync: CloudSyncManager, email: MutableState<String>, msg: MutableState<String?>) {
    msg.value = runCatching { sync.resetPassword(email.value); "Password reset email sent." }.getOrElse { it.friendly() }
}
