/*
 * Renders the measurement list, the entry form and the detail view as Compose screens that share
 * one MeasurementsViewModel. Each screen reads the view model's state flows through
 * collectAsStateWithLifecycle and sends taps and edits back as view model calls, so the screens
 * hold no state of their own beyond scroll position. Navigation is left to the caller: the screens
 * pass measurement or quotation ids to callbacks. The form asks the view model to prepare for the
 * given customer when it opens, and the detail screen asks it to load the given measurement. Both
 * then redraw from whatever state the view model publishes.
 */
package com.renvato.angu.ui.measurements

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvato.angu.data.local.entity.MeasurementEntity
import com.renvato.angu.data.repository.MeasurementDetail
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.ui.components.PickerOption
import com.renvato.angu.ui.components.SearchFilters
import com.renvato.angu.ui.components.SearchPickerField

/**
 * Lists saved measurements with a button to start a new one; onOpen receives the tapped entity's
 * id, and the screen holds no selection of its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasurementListScreen(
    viewModel: MeasurementsViewModel,
    onCreate: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // list stops updating in the background and resumes from the latest value.
    val measurements by viewModel.measurements.collectAsStateWithLifecycle()
    Scaffold(topBar = { TopAppBar(title = { Text("Measurements") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Measurements", style = MaterialTheme.typography.titleLarge)
                Button(onClick = onCreate) { Text("New") }
            }
            Spacer(Modifier.height(12.dp))
            // An empty list shows a plain message instead of an empty LazyColumn, so the user sees
            // why nothing is listed.
            if (measurements.isEmpty()) {
                Text("No measurements yet.")
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying rows by id keeps each row's composition tied to its measurement when
                    // the list changes order; Compose requires these keys to be unique, so two
                    // entities with the same id would fail here.
                    items(measurements, key = { it.id }) { m ->
                        MeasurementRow(m) { onOpen(m.id) }
                    }
                }
            }
        }
    }
}

/**
 * The whole card is clickable, and an unlabeled measurement falls back to its id, so id 7 shows as
 * "Measurement #7".
 */
@Composable
private fun MeasurementRow(m: MeasurementEntity, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(m.label ?: "Measurement #${m.id}", style = MaterialTheme.typography.titleSmall)
            Text("Customer #${m.customerId}")
        }
    }
}

/**
 * Builds a measurement entry by entry: the user picks a customer and product, types a location and
 * formula inputs, queues items with Add item, then saves. Once saved, it can open the detail view
 * or create a quotation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasurementFormScreen(
    viewModel: MeasurementsViewModel,
    customerId: Long? = null,
    onOpenDetail: (Long) -> Unit = {},
    onOpenQuotation: (Long) -> Unit = {},
) {
    val form by viewModel.form.collectAsStateWithLifecycle()
    val customers by viewModel.customers.collectAsStateWithLifecycle()
    val products by viewModel.products.collectAsStateWithLifecycle()

    // Keyed on customerId, so the view model is prepared again only when the id changes, not on
    // every recomposition; a null id is passed through unchanged.
    LaunchedEffect(customerId) { viewModel.prepareForCustomer(customerId) }

    Scaffold(topBar = { TopAppBar(title = { Text("New Measurement") }) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text("New Measurement", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))

            // Options carry a null phone as "", and the filter turns a blank subtitle back into
            // null before matching. The stored label adds " · phone" only when a phone exists, so
            // "Ana" with "555" becomes "Ana · 555" and "Ana" alone stays "Ana". Clearing the
            // picker sends a null id and a null label.
            SearchPickerField(
                label = "Customer",
                selectedLabel = form.selectedCustomerLabel,
                options = customers.map { PickerOption(it.id, it.name, it.phone ?: "") },
                onSelect = { opt -> viewModel.selectCustomer(opt?.id, opt?.let { it.title + (if (it.subtitle.isBlank()) "" else " · ${it.subtitle}") }) },
                searchHint = "Search by name or phone",
                filter = { q, o -> SearchFilters.matchesCustomer(q, o.title, o.subtitle.ifBlank { null }, o.id) },
            )

            // allowClear is false, so once a product is chosen the picker offers no way back to
            // none, and selectProduct is not called with a null from a clear action.
            SearchPickerField(
                label = "Product",
                selectedLabel = form.selectedProductLabel,
                options =
                    products.map {
                        // listOfNotNull skips a missing category or unit, so a product with only a
                        // unit and a rate gets a subtitle like "m² · <formatted rate>".
                        PickerOption(it.id, it.name, listOfNotNull(it.category, it.unitLabel, MoneyFormat.format(it.rateMinor)).joinToString(" · "))
                    },
                onSelect = { opt -> viewModel.selectProduct(opt?.id, opt?.let { "${it.title} · ${it.subtitle}" }) },
                searchHint = "Search products",
                allowClear = false,
            )

            OutlinedTextField(
                value = form.locationLabel,
                onValueChange = viewModel::onLocationChange,
                label = { Text("Location") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            // The variable fields and live results appear only once the form state holds a formula
            // expression.
            if (form.formulaExpression != null) {
                Spacer(Modifier.height(8.dp))
                // Variables are laid out three to a row; with five variables, the rows hold 3 and
                // 2 fields.
                form.variables.chunked(3).forEach { rowVars ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowVars.forEach { v ->
                            OutlinedTextField(
                                value = form.inputValues[v.name] ?: "",
                                onValueChange = { viewModel.onInputChange(v.name, it) },
                                label = { Text(v.label) },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                            )
                        }
                        // Pad short rows so the fields keep equal widths.
                        repeat(3 - rowVars.size) { Spacer(Modifier.weight(1f)) }
                    }
                    Spacer(Modifier.height(4.dp))
                }

                // Live quantity text is shown only when the view model has computed it.
                form.liveQuantityText?.let { qty ->
                    Spacer(Modifier.height(8.dp))
                    val unit = form.productUnitLabel.orEmpty()
                    Text(
                        "$qty ${unit.ifBlank { "" }}".trim(),
                        style = MaterialTheme.typography.headlineSmall,
                        color = Color(0xFF2E7D32),
                        fontWeight = FontWeight.Bold,
                    )
                    Text("Required material", style = MaterialTheme.typography.labelLarge, color = Color(0xFF2E7D32))
                }

                // The price arrives in minor units and is formatted by MoneyFormat, which is the
                // same path the pending items use.
                form.liveEstimatedPriceMinor?.let { minor ->
                    Spacer(Modifier.height(4.dp))
                    Text(MoneyFormat.format(minor), style = MaterialTheme.typography.titleLarge, color = Color(0xFF087BFF), fontWeight = FontWeight.Bold)
                    Text("Estimated price", style = MaterialTheme.typography.labelLarge)
                }

                // liveError is shown inside the formula section, separate from the form-level
                // error further down.
                form.liveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }

            // Queued items are listed here until they are saved, each as location, quantity with
            // unit, and formatted price.
            if (form.pendingItems.isEmpty() == false) {
                Spacer(Modifier.height(8.dp))
                Text("Items to save (${form.pendingItems.size})", style = MaterialTheme.typography.titleSmall)
                form.pendingItems.forEach { item ->
                    Text("• ${item.locationLabel}: ${item.quantity} ${item.unitLabel} · ${MoneyFormat.format(item.estimatedPriceMinor)}", style = MaterialTheme.typography.bodySmall)
                }
            }

            OutlinedTextField(
                value = form.notes,
                onValueChange = viewModel::onNotesChange,
                label = { Text("Notes") },
                modifier = Modifier.fillMaxWidth(),
            )

            // error and message come from the form state and can both appear at once, since each
            // is rendered independently.
            form.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            form.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            Spacer(Modifier.height(8.dp))
            // Add item queues the current entry through addPendingItem, while Save measurement
            // calls save; the screen does not decide how the two interact.
            OutlinedButton(
                onClick = viewModel::addPendingItem,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Add item") }
            Button(
                onClick = viewModel::save,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save measurement") }

            // These follow-up actions appear only after the view model has recorded a saved
            // measurement id.
            form.lastMeasurementId?.let { id ->
                OutlinedButton(onClick = { onOpenDetail(id) }, modifier = Modifier.fillMaxWidth()) { Text("View detail") }
                Button(onClick = { viewModel.createQuotationFromMeasurement(id) }, modifier = Modifier.fillMaxWidth()) { Text("Create quotation") }
            }
            // The Open quotation button appears only once a quotation id has come back from
            // createQuotationFromMeasurement.
            form.lastQuotationId?.let { qid ->
                OutlinedButton(onClick = { onOpenQuotation(qid) }, modifier = Modifier.fillMaxWidth()) { Text("Open quotation") }
            }
        }
    }
}

/**
 * Shows one measurement with its lines and offers to create a quotation from it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasurementDetailScreen(
    measurementId: Long,
    viewModel: MeasurementsViewModel,
    onOpenQuotation: (Long) -> Unit = {},
) {
    val detailState by viewModel.detail.collectAsStateWithLifecycle()
    // Keyed on measurementId, so opening a different measurement reloads, but recomposition alone
    // does not.
    LaunchedEffect(measurementId) { viewModel.loadDetail(measurementId) }
    val d: MeasurementDetail? = detailState.detail

    Scaffold(topBar = { TopAppBar(title = { Text("Measurement") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Until detail is present, the screen shows the error when there is one and "Loading…"
            // otherwise, so a failed load does not show as loading forever.
            if (d == null) {
                Text(detailState.error ?: "Loading…")
            } else {
                Text(d.measurement.label ?: "Measurement #${d.measurement.id}", style = MaterialTheme.typography.titleLarge)
                detailState.customerName?.let { Text("Customer: $it") }
                d.measurement.notes?.let { Text("Notes: $it") }
                Spacer(Modifier.height(8.dp))
                Text("Items", style = MaterialTheme.typography.titleSmall)
                d.lines.forEach { line ->
                    Card(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            // The heading prefers the location label, then the literal "Item".
                            Text(line.locationLabel ?: "Item", style = MaterialTheme.typography.titleSmall)
                            Text(
                                formatQuantity(line.quantity),
                                color = Color(0xFF2E7D32),
                                fontWeight = FontWeight.Bold,
                            )
                            Text("Required material")
                            // The line price is recomputed from the stored quantity and rate by
                            // lineGrossMinor; it is not read back as a saved total.
                            Text(MoneyFormat.format(MoneyFormat.lineGrossMinor(line.quantity, line.rateMinor)), color = Color(0xFF087BFF), fontWeight = FontWeight.Bold)
                            // The inputs JSON is shown raw, and is hidden when it is null or
                            // empty.
                            if (line.inputVariablesJson.isNullOrEmpty() == false) Text("Inputs: ${line.inputVariablesJson}")
                        }
                    }
                }
                detailState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                detailState.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                Spacer(Modifier.height(8.dp))
                // The quotation is built from the screen's measurementId argument, not from the
                // loaded entity's id.
                Button(onClick = { viewModel.createQuotationFromMeasurement(measurementId) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Create quotation")
                }
                // The Open quotation button appears only after the detail state carries a
                // quotation id.
                detailState.quotationId?.let { qid ->
                    OutlinedButton(onClick = { onOpenQuotation(qid) }, modifier = Modifier.fillMaxWidth()) { Text("Open quotation") }
                }
            }
        }
    }
}

/** Drops scale noise from a stored quantity: "12.500" shows as "12.5". */
private fun formatQuantity(quantity: String): String =
    quantity.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: quantity
