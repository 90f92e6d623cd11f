/*
 * Signs in with the entered email and password and shows the result in the message state. On
 * success it shows the signed-in email and passes the shared states to afterLogin. On failure it
 * shows a friendly error.
 */
package com.renvato.angu.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvato.angu.cloud.CloudSyncManager
import com.renvato.angu.di.AppContainer

import kotlinx.coroutines.CoroutineScope

private suspend fun signInAction(
    sync: CloudSyncManager,
    email: MutableState<String>,
    password: MutableState<String>,
    msg: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    container: AppContainer,
    onDone: () -> Unit,
    localEmpty: MutableState<Boolean>,
    restoreOffer: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { sync.signIn(email.value, password.value) }
        .onSuccess {
            msg.value = "Logged in as ${it.email}"
            afterLogin(context, scope, container, onDone, sync, localEmpty, restoreOffer)
        }
        .onFailure { msg.value = it.friendly() }
    // Reached after both success and failure, because runCatching holds the sign-in exception in
    // its result instead of leaving the function early.
    busy.value = false
}
