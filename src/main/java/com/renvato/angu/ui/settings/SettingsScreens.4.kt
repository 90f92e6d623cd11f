package com.renvato.angu.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvato.angu.cloud.Session
import com.renvato.angu.data.prefs.AppSettings
import com.renvato.angu.data.prefs.AppSettingsStore
import com.renvato.angu.reminders.ReminderScheduler

// Accessors for the settings screen's remembered state.
private var MutableState<AppSettings>.settings: AppSettings
    get() = this.value
    set(v) { this.value = v }

private var MutableState<Session?>.session: Session?
    get() = this.value
    set(v) { this.value = v }

private var MutableState<String>.message: String
    get() = this.value
    set(v) { this.value = v }

private var MutableState<Boolean>.confirmDelete: Boolean
    get() = this.value
    set(v) { this.value = v }

private var MutableState<Boolean>.confirmRestore: Boolean
    get() = this.value
    set(v) { this.value = v }

/**
 * Aplica los ajustes nuevos, los persiste y reagenda los recordatorios con
 * esos mismos ajustes.
 */
private fun saveSettings(
    store: AppSettingsStore,
    context: Context,
    state: MutableState<AppSettings>,
    newSettings: AppSettings,
) {
    // The screen state changes first, so the UI shows the new values even before they are
    // persisted.
    state.settings = newSettings
    store.save(newSettings)
    // Reminders are rescheduled from newSettings itself, not re-read from the store.
    ReminderScheduler.apply(context, newSettings)
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all leftover width, so the switch stays at the row's end and long labels
        // wrap instead of pushing it out.
        Text(label, modifier = Modifier.weight(1f))
        // The switch keeps no state of its own and only moves when the caller passes a new checked
        // value.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
