/*
 * Two Compose screens let the user browse formulas and build or edit one, both driven by a shared
 * FormulasViewModel. The list screen collects the view model's formulas flow and passes creation
 * and selection back to the caller through onCreate and onOpen. The editor collects the editor
 * state and sends every field edit through onEditorChange or updateVariable, each given a
 * copy-transform of the current value. Neither screen keeps its own form state, so the fields show
 * whatever the view model last emitted. Navigation happens only through the caller's callbacks.
 */
package com.renvato.angu.ui.formulas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.renvato.angu.data.local.entity.FormulaEntity

// ---------- Formula list ----------

@Composable
fun FormulaListScreen(
    viewModel: FormulasViewModel,
    onCreate: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, and the
    // delegate triggers recomposition on each new list.
    val formulas by viewModel.formulas.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Formulas", style = MaterialTheme.typography.titleLarge)
            Button(onClick = onCreate) { Text("New formula") }
        }
        Spacer(Modifier.height(12.dp))
        // An empty list shows guidance text instead of an empty LazyColumn.
        if (formulas.isEmpty()) {
            Text("No formulas yet. Create one, test with sample inputs, then attach to a product.")
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying rows by id lets Compose keep and move each row's state when the list
                // changes order. Ids must be unique within the list, because LazyColumn rejects
                // duplicate keys.
                items(formulas, key = { it.id }) { formula ->
                    FormulaRow(formula, onClick = { onOpen(formula.id) })
                }
            }
        }
    }
}

@Composable
private fun FormulaRow(entity: FormulaEntity, onClick: () -> Unit) {
    // The whole card is the click target, and onClick is the per-row closure that already carries
    // this formula's id.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(entity.name, style = MaterialTheme.typography.titleSmall)
            // The secondary line joins code and expression with a middle dot, so code "A1" and
            // expression "l*w" show as "A1 · l*w".
            Text("${entity.code} · ${entity.expression}")
        }
    }
}

// ---------- Formula editor ----------

@Composable
fun FormulaEditorScreen(
    viewModel: FormulasViewModel,
    formulaId: Long? = null,
    onBack: () -> Unit = {},
) {
    // Every field below reads from this single snapshot, and writes go back only through the view
    // model, which emits a new snapshot.
    val editor by viewModel.editor.collectAsStateWithLifecycle()

    // Runs again only when formulaId changes. A positive id loads that formula. A null or
    // non-positive id starts a new draft when the editor holds a saved or opened formula, or a
    // blank name, so only a new draft still held in the view model survives returning to this
    // screen. The check reads editor as it is when the effect launches.
    LaunchedEffect(formulaId) {
        // For example, formulaId 7 calls startEdit(7), while formulaId 0 or -3 falls through to
        // the new-draft check.
        if (formulaId != null && formulaId > 0) viewModel.startEdit(formulaId)
        else if (editor.editingId != null || editor.name.isBlank()) viewModel.startNew()
    }

    // verticalScroll is needed because the variable cards are laid out eagerly in a plain Column
    // and grow with the list, so a long list would otherwise be cut off.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // A null editingId marks an unsaved draft, and the same field decides the new-draft check
        // in the effect above.
        Text(
            if (editor.editingId == null) "Formula builder" else "Edit formula",
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(8.dp))

        // Basic info
        OutlinedTextField(
            value = editor.name,
            onValueChange = { v -> viewModel.onEditorChange { it.copy(name = v) } },
            label = { Text("Formula name") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        OutlinedTextField(
            value = editor.expression,
            onValueChange = { v ->
                // Editing the expression invalidates any previous test outcome
                viewModel.onEditorChange {
                    it.copy(expression = v, testResultText = null, testError = null)
                }
            },
            label = { Text("Expression Example") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = editor.description,
            onValueChange = { v -> viewModel.onEditorChange { it.copy(description = v) } },
            label = { Text("Description") },
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(8.dp))
        Text("Input variables", style = MaterialTheme.typography.titleSmall)

        // Each card addresses its draft by list index, not by an id. After removeVariable(1), the
        // draft that was at index 2 redraws at index 1, and its callbacks, rebuilt on
        // recomposition, target the new index.
        editor.variables.forEachIndexed { index, draft ->
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(
                    modifier = Modifier.padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    OutlinedTextField(
                        value = draft.name,
                        onValueChange = { n -> viewModel.updateVariable(index) { it.copy(name = n) } },
                        label = { Text("Variable name Example: length") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = draft.label,
                        onValueChange = { n -> viewModel.updateVariable(index) { it.copy(label = n) } },
                        label = { Text("Label Example: Length") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = draft.unit,
                            onValueChange = { n -> viewModel.updateVariable(index) { it.copy(unit = n) } },
                            label = { Text("Unit Example: m") },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                        )
                        // The default is kept as the raw typed string, and nothing in this screen
                        // parses it as a number.
                        OutlinedTextField(
                            value = draft.defaultValue,
                            onValueChange = { n -> viewModel.updateVariable(index) { it.copy(defaultValue = n) } },
                            label = { Text("Default Example: 0") },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                        )
                    }
                    // The test value is a separate field from defaultValue in the draft and is
                    // also stored exactly as typed.
                    OutlinedTextField(
                        value = draft.testValue,
                        onValueChange = { n -> viewModel.updateVariable(index) { it.copy(testValue = n) } },
                        label = { Text("Test value") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox writes the new checked state into the draft, and the box
                        // redraws from draft.required after the view model emits.
                        Checkbox(
                            checked = draft.required,
                            onCheckedChange = { c ->
                                viewModel.updateVariable(index) { it.copy(required = c) }
                            },
                        )
                        Text("Required")
                        Spacer(Modifier.weight(1f))
                        // Remove passes the index captured in this iteration of forEachIndexed.
                        TextButton(onClick = { viewModel.removeVariable(index) }) { Text("Remove") }
                    }
                }
            }
        }
        // Function references hand the view model's methods straight to the buttons, so adding,
        // testing and saving all change only view model state.
        OutlinedButton(onClick = viewModel::addVariable, modifier = Modifier.fillMaxWidth()) {
            Text("+ Add variable")
        }

        Spacer(Modifier.height(8.dp))
        // The test outcome comes back through testResultText or testError in the editor state,
        // which are shown just below this button.
        Button(onClick = viewModel::testFormula, modifier = Modifier.fillMaxWidth()) {
            Text("Test formula")
        }

        // Each of the four optional messages renders only when it is non-null. The test result and
        // message use the primary colour, and testError and error use the error colour.
        editor.testResultText?.let {
            Text(it, style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary)
        }
        editor.testError?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        editor.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        editor.message?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
        }

        Spacer(Modifier.height(8.dp))
        // The outcome of a save appears through the error or message fields above. This screen
        // does not leave on save, because only the Back button calls onBack.
        Button(onClick = viewModel::save, modifier = Modifier.fillMaxWidth()) {
            Text("Save formula")
        }
        // Back does not clear the editor, so an unsaved new draft stays in the view model for the
        // effect above to find.
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back") }
    }
}
