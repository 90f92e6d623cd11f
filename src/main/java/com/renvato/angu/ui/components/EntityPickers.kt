/*
 * A form field that shows the current choice as a read-only text field and opens a dialog to pick
 * from a list, narrowed by a query typed in the dialog. The dialog's visibility and query live in
 * local remembered state, while the choice itself goes out through onSelect. The field shows
 * whatever selectedLabel the caller passes back, so the displayed value changes only when the
 * caller updates it.
 */
package com.renvato.angu.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Modal picker: read-only field + full list, client-side filter.
 * By default [filter] matches title, subtitle or exact id.
 */
@Composable
fun SearchPickerField(
    label: String,
    selectedLabel: String?,
    options: List<PickerOption>,
    onSelect: (PickerOption?) -> Unit,
    searchHint: String = "Search…",
    allowClear: Boolean = true,
    filter: (query: String, option: PickerOption) -> Boolean = { q, o ->
        val t = q.trim().lowercase()
        if (t.isEmpty()) true
        else {
            // The query is trimmed and lowercased, and an empty query matches everything.
            // Otherwise an option matches on a title or subtitle substring, or when the trimmed
            // query parses as a Long equal to id. For example, " 42 " matches the title "Order
            // 420" by substring and an option with id 42; "abc" parses to null, so it can match
            // only by text.
            o.title.lowercase().contains(t) ||
                o.subtitle.lowercase().contains(t) ||
                q.trim().toLongOrNull() == o.id
        }
    },
    modifier: Modifier = Modifier,
    /** Opens the dialog right away. */
    initiallyShow: Boolean = false,
    /** Only used when [initiallyShow] is true. */
    initialQuery: String = "",
) {
    // remember applies initiallyShow and initialQuery only on first composition, so later changes
    // to them are handled by the effect below.
    var show by remember { mutableStateOf(initiallyShow) }
    var query by remember { mutableStateOf(initialQuery) }
    // Keyed on initiallyShow, so this runs on entry and again on each change. Turning it true
    // reopens the dialog with initialQuery; turning it false does not close the dialog.
    LaunchedEffect(initiallyShow) {
        if (initiallyShow) {
            query = initialQuery
            show = true
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = selectedLabel.orEmpty(),
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Opening by tap always starts with an empty query, unlike the initiallyShow
                    // path.
                    query = ""
                    show = true
                },
            readOnly = true,
            label = { Text(label) },
            placeholder = { Text("Tap to choose") },
            trailingIcon = {
                TextButton(onClick = {
                    query = ""
                    show = true
                }) { Text("▾") }
            },
            singleLine = true,
        )
        // Shown only when clearing is allowed and something is selected. It reports null and
        // leaves the dialog state alone.
        if (allowClear && !selectedLabel.isNullOrBlank()) {
            TextButton(onClick = { onSelect(null) }) {
                Text("Clear $label")
            }
        }
    }

    if (show) {
        // The full options list is refiltered on every recomposition while the dialog is open,
        // including after each keystroke.
        val filtered = options.filter { filter(query, it) }
        // Dismissing or pressing Cancel only hides the dialog and never calls onSelect, so the
        // previous selection stays.
        AlertDialog(
            onDismissRequest = { show = false },
            confirmButton = {
                TextButton({ show = false }) { Text("Cancel") }
            },
            title = {
                Text(label)
            },
            text = {
                Column {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        label = { Text(searchHint) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    // Capped at 320dp and scrollable. Every filtered option is composed at once,
                    // since this is a plain Column.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .padding(top = 8.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        if (filtered.isEmpty()) {
                            Text("No matches.")
                        } else {
                            filtered.forEach { opt ->
                                Card(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The choice is reported before the dialog hides, and
                                            // the query is kept until the next tap-open resets it.
                                            onSelect(opt)
                                            show = false
                                        },
                                ) {
                                    Column(
                                        Modifier.padding(12.dp),
                                        verticalArrangement = Arrangement.spacedBy(4.dp),
                                    ) {
                                        Text(opt.title, style = MaterialTheme.typography.titleSmall)
                                        // A blank subtitle leaves only the title line on the card.
                                        if (opt.subtitle.isNotBlank()) {
                                            Text(
                                                opt.subtitle,
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },
        )
    }
}
