/*
 * Two Compose screens for products, both driven by ProductsViewModel. The list screen collects the
 * products flow and shows one card per product, and every button or tap calls a navigation
 * callback supplied by the caller. The editor screen loads the chosen product into the view
 * model's editor state, or starts a new draft, then sends each field change back through
 * onEditorChange. The screen itself keeps only the two dropdown open flags. Save calls
 * viewModel.save and nothing else. Only Cancel and the top bar's back action call onBack.
 */
package com.renvato.angu.ui.products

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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.renvato.angu.data.local.entity.ProductEntity
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.ui.components.AnguTopAppBar
import com.renvato.angu.ui.components.MoneyMajorTextField
import com.renvato.angu.ui.components.PickerOption
import com.renvato.angu.ui.components.SearchPickerField

@Composable
fun ProductListScreen(
    viewModel: ProductsViewModel,
    onCreate: () -> Unit,
    onOpen: (Long) -> Unit,
    onOpenFormulas: () -> Unit,
    onOpenMeasurements: () -> Unit = {},
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and the
    // screen recomposes with each new list.
    val products by viewModel.products.collectAsStateWithLifecycle()
    Scaffold(
        topBar = { AnguTopAppBar() },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Text("Products", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = onOpenFormulas) { Text("Formulas") }
                OutlinedButton(onClick = onOpenMeasurements) { Text("Measurements") }
                Button(onClick = onCreate) { Text("Add Product") }
            }
            Spacer(Modifier.height(12.dp))
            // An empty list shows the prompt instead of a LazyColumn, so there is never an empty
            // scrolling area.
            if (products.isEmpty()) {
                Text("No products yet. Create one to attach a formula and take measurements.")
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by id, so each row keeps its item state when the list
                    // reorders. Ids must be unique, because LazyColumn rejects duplicate keys.
                    items(products, key = { it.id }) { p ->
                        ProductRow(p, onClick = { onOpen(p.id) })
                    }
                }
            }
        }
    }
}

@Composable
private fun ProductRow(
    p: ProductEntity,
    onClick: () -> Unit,
) {
    // The whole card is the click target, and the caller's lambda supplies this product's id to
    // onOpen.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(p.name, style = MaterialTheme.typography.titleSmall)
            // listOfNotNull drops a null category or unit, while both prices and the formula part
            // are always present. For example, a null category with unit "kg" gives "kg · Buy … ·
            // Sell … · no formula". Both prices are minor-unit values passed through
            // MoneyFormat.format.
            val bits = listOfNotNull(p.category, p.unitLabel, "Buy ${MoneyFormat.format(p.purchaseRateMinor)}", "Sell ${MoneyFormat.format(p.rateMinor)}", if (p.defaultFormulaId != null) "formula #${p.defaultFormulaId}" else "no formula")
            Text(bits.joinToString(" · "))
        }
    }
}

/**
 * The opt-in covers ExposedDropdownMenuBox and its related dropdown APIs, which Material 3 marks
 * as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductEditorScreen(
    viewModel: ProductsViewModel,
    productId: Long? = null,
    onBack: () -> Unit = {},
) {
    // All three flows are read as snapshot values, so the LaunchedEffect blocks below see whatever
    // was current when they started.
    val editor by viewModel.editor.collectAsStateWithLifecycle()
    val formulas by viewModel.formulas.collectAsStateWithLifecycle()
    val products by viewModel.products.collectAsStateWithLifecycle()
    // The open flags live only in this composition, so each dropdown starts closed whenever the
    // screen is recreated.
    val catExpanded = remember { mutableStateOf(false) }
    val unitExpanded = remember { mutableStateOf(false) }

    // Keyed only on productId, so it runs once per target rather than on every recomposition. A
    // new-product screen calls startNew when the editor holds a saved or opened product, or a blank
    // name, which keeps only a new draft that is still being typed. If the product list has not
    // arrived yet, nothing is loaded here and the next effect takes over.
    LaunchedEffect(productId) {
        // An id of zero or below is handled like null, which means a new product.
        if (productId != null && productId > 0) {
            // When the id is not in the list yet, nothing happens here.
            products.firstOrNull { it.id == productId }?.let { viewModel.startEdit(it) }
        } else if (editor.editingId != null || editor.name.isBlank()) {
            viewModel.startNew()
        }
    }
    // This effect runs again whenever the product list emits, so a product whose row arrives late
    // still gets loaded. The editingId check stops a later emission from replacing edits already
    // made to the same product.
    LaunchedEffect(products, productId) {
        if (productId != null && productId > 0 && editor.editingId != productId) {
            products.firstOrNull { it.id == productId }?.let { viewModel.startEdit(it) }
        }
    }

    Scaffold(topBar = { AnguTopAppBar(onBack = onBack, showBack = true) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The heading depends only on editingId, so an edit that has loaded shows "Edit
            // Product" even while the fields are being changed.
            Text(
                if (editor.editingId == null) "Add Product" else "Edit Product",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = editor.name,
                onValueChange = { v -> viewModel.onEditorChange { it.copy(name = v) } },
                label = { Text("Product Name") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))

            // Category
            ExposedDropdownMenuBox(expanded = catExpanded.value, onExpandedChange = { catExpanded.value = it }) {
                // The field is read-only and its onValueChange does nothing, so the category can
                // only change through the menu. menuAnchor makes the field open the menu and
                // places the menu under it. "Select" is display text only, and the stored category
                // stays null.
                OutlinedTextField(
                    value = editor.category ?: "Select",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Category") },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = catExpanded.value) },
                )
                ExposedDropdownMenu(
                    expanded = catExpanded.value,
                    onDismissRequest = { catExpanded.value = false },
                    modifier = Modifier.exposedDropdownSize(matchTextFieldWidth = true),
                ) {
                    // Each choice writes the category into the editor state and closes the menu.
                    // Without the close, the menu would stay open after a pick.
                    PRODUCT_CATEGORIES.forEach { cat ->
                        DropdownMenuItem(text = { Text(cat) }, onClick = { viewModel.onEditorChange { it.copy(category = cat) }; catExpanded.value = false })
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            // Unit
            ExposedDropdownMenuBox(expanded = unitExpanded.value, onExpandedChange = { unitExpanded.value = it }) {
                // This works like the category field, with a null unitLabel showing "Select".
                OutlinedTextField(
                    value = editor.unitLabel ?: "Select",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Unit") },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = unitExpanded.value) },
                )
                ExposedDropdownMenu(
                    expanded = unitExpanded.value,
                    onDismissRequest = { unitExpanded.value = false },
                    modifier = Modifier.exposedDropdownSize(matchTextFieldWidth = true),
                ) {
                    // Picking a unit both stores it and closes the menu.
                    PRODUCT_UNITS.forEach { unit ->
                        DropdownMenuItem(text = { Text(unit) }, onClick = { viewModel.onEditorChange { it.copy(unitLabel = unit) }; unitExpanded.value = false })
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            // Prices
            MoneyMajorTextField(
                editor.purchaseRateMajorText,
                { v -> viewModel.onEditorChange { it.copy(purchaseRateMajorText = v) } },
                label = "Purchase Rate (${MoneyFormat.baseCurrency})",
            )
            MoneyMajorTextField(
                editor.rateMajorText,
                { v -> viewModel.onEditorChange { it.copy(rateMajorText = v) } },
                label = "Selling Rate (${MoneyFormat.baseCurrency})",
            )

            // Formula
            val formulaOptions = formulas.map { PickerOption(it.id, it.name, it.code) }
            // The stored label is "name (code)" from the picked formula. allowClear lets the
            // picker return null, which clears both the id and the label.
            SearchPickerField(
                label = "Attach Formula",
                selectedLabel = editor.selectedFormulaLabel,
                options = formulaOptions,
                onSelect = { opt -> viewModel.selectFormula(opt?.id, opt?.let { "${it.title} (${it.subtitle})" }) },
                searchHint = "Search formulas",
                allowClear = true,
            )

            // Status
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // The checkbox writes isActive straight into editor state, and nothing is saved
                // until the Save button is pressed.
                Checkbox(checked = editor.isActive, onCheckedChange = { c -> viewModel.onEditorChange { it.copy(isActive = c) } })
                Text("Active")
            }
            // Error and message are checked separately, so both are shown at once when both are
            // set.
            editor.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            editor.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Spacer(Modifier.height(8.dp))
            // save works on the view model's own editor state, and the screen stays open
            // afterwards. Any result appears through the error or message lines above.
            Button(onClick = viewModel::save, modifier = Modifier.fillMaxWidth()) {
                Text("Save Product")
            }
            // Cancel only navigates back. It does not reset the editor, so the first effect on the
            // next new-product screen decides whether the leftover draft is kept.
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}
