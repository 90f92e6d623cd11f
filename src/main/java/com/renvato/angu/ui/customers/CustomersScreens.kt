package com.renvato.angu.ui.customers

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvato.angu.ui.components.AnguTopAppBar
import com.renvato.angu.ui.components.SearchFilters
import kotlinx.coroutines.launch

@Composable
fun CustomersScreen(
    vm: CustomersViewModel,
    onNewQuotation: (Long) -> Unit,
    onOpen: (Long) -> Unit,
    onAdd: () -> Unit,
) {
    val customers by vm.customers.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    val shown = customers.filter { SearchFilters.matchesCustomer(query, it.name, it.phone, it.id) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Customers", style = MaterialTheme.typography.titleLarge)
            Button(onClick = onAdd) { Text("Add customer") }
        }
        OutlinedTextField(query, { query = it }, label = { Text("Search name or phone") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Spacer(Modifier.height(8.dp))
        if (shown.isEmpty()) Text(if (customers.isEmpty()) "No customers yet." else "No matches.")
        else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(shown, key = { it.id }) { c ->
                Card(Modifier.fillMaxWidth().clickable { onOpen(c.id) }, shape = RoundedCornerShape(12.dp)) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(c.name, fontWeight = FontWeight.Bold)
                            c.phone?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        TextButton(onClick = { onNewQuotation(c.id) }) { Text("New quotation") }
                    }
                }
            }
        }
    }
}

@Composable
fun AddCustomerScreen(vm: CustomersViewModel, onOpenCustomer: (Long) -> Unit, onBack: () -> Unit) {
    val s by vm.add.collectAsStateWithLifecycle()
    Scaffold(topBar = { AnguTopAppBar(title = "Add customer", showBack = true, onBack = onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("Add customer", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(s.name, { v -> vm.onAddChange { it.copy(name = v, error = null) } }, label = { Text("Name *") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(s.phone, { v -> vm.onAddChange { it.copy(phone = v) } }, label = { Text("Phone") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(s.email, { v -> vm.onAddChange { it.copy(email = v) } }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(s.address, { v -> vm.onAddChange { it.copy(address = v) } }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(s.notes, { v -> vm.onAddChange { it.copy(notes = v) } }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())
            s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(8.dp))
            Button(onClick = { vm.saveNew(onOpenCustomer) }, modifier = Modifier.fillMaxWidth()) { Text("Save customer") }
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}

@Composable
fun CustomerDetailScreen(
    id: Long,
    vm: CustomersViewModel,
    onNewQuotation: (Long) -> Unit,
    onSaveMeasurement: (Long) -> Unit,
    onBack: () -> Unit,
    onShareStatement: suspend (Long) -> Unit,
) {
    val detail by vm.detail.collectAsStateWithLifecycle()
    LaunchedEffect(id) { vm.loadDetail(id) }
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    // The view model holds the last customer loaded, so another id shows as loading until it arrives.
    val c = detail?.takeIf { it.id == id }

    Scaffold(topBar = { AnguTopAppBar(title = "Customer", showBack = true, onBack = onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            if (c == null) {
                Text("Loading…")
                return@Scaffold
            }
            Text(c.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Phone: ${c.phone ?: "—"}")
            Text("Email: ${c.email ?: "—"}")
            Text("Address: ${c.address ?: "—"}")
            c.notes?.let { Text("Notes: $it") }
            Spacer(Modifier.height(12.dp))
            Button(onClick = { onNewQuotation(id) }, modifier = Modifier.fillMaxWidth()) { Text("New quotation") }
            OutlinedButton(onClick = { onSaveMeasurement(id) }, modifier = Modifier.fillMaxWidth()) { Text("New measurement") }
            OutlinedButton(onClick = {
                scope.launch {
                    message = try { onShareStatement(id); null } catch (t: Throwable) { t.message ?: "Share failed" }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Share statement") }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
