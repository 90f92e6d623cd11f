package com.renvato.angu.ui.stock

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvato.angu.ui.components.AnguTopAppBar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun StockListScreen(vm: StockViewModel, onOpen: (Long) -> Unit) {
    val rows by vm.rows.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { vm.loadList() }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Stock", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        if (rows.isEmpty()) Text("No products yet. Add products to track their stock.")
        else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(rows, key = { it.productId }) { r ->
                val s = r.snapshot
                Card(Modifier.fillMaxWidth().clickable { onOpen(r.productId) }, shape = RoundedCornerShape(12.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(r.productName + (r.unitLabel?.let { " ($it)" } ?: ""), fontWeight = FontWeight.Bold)
                            if (s?.isLow() == true) Text("LOW", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                        }
                        if (s == null) Text("No stock recorded", style = MaterialTheme.typography.bodySmall)
                        else Text("Physical ${s.physical} · Reserved ${s.reserved} · Available ${s.available}")
                    }
                }
            }
        }
    }
}

@Composable
fun StockDetailScreen(productId: Long, vm: StockViewModel, onBack: () -> Unit) {
    val d by vm.detail.collectAsStateWithLifecycle()
    val rows by vm.rows.collectAsStateWithLifecycle()
    LaunchedEffect(productId) { vm.loadDetail(productId) }
    var qty by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var reserved by remember { mutableStateOf("") }
    var minimum by remember { mutableStateOf("") }
    val time = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US) }

    Scaffold(topBar = { AnguTopAppBar(title = "Stock", showBack = true, onBack = onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(rows.find { it.productId == productId }?.productName ?: "Product #$productId", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            val s = d.snapshot?.takeIf { d.productId == productId }
            if (s == null) Text("No stock recorded yet.")
            else {
                Text("Physical: ${s.physical}")
                Text("Reserved: ${s.reserved}")
                Text("Available: ${s.available}", fontWeight = FontWeight.Bold)
                Text("Minimum: ${s.minimum ?: "—"}" + if (s.isLow()) " · LOW" else "")
            }
            d.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            d.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            Spacer(Modifier.height(12.dp))
            Text("Movement", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(qty, { qty = it }, label = { Text("Quantity") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(reason, { reason = it }, label = { Text("Reason") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            listOf("PURCHASE" to "Purchase", "ISSUE" to "Issue", "RETURN" to "Return", "WASTE" to "Waste").chunked(2).forEach { pair ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    pair.forEach { (type, label) ->
                        Button(onClick = { vm.move(type, qty, reason) }, modifier = Modifier.weight(1f)) { Text(label, maxLines = 1) }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(reserved, { reserved = it }, label = { Text("Reserved") }, modifier = Modifier.weight(1f), singleLine = true)
                OutlinedButton(onClick = { vm.setReserved(reserved) }) { Text("Set reserved") }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(minimum, { minimum = it }, label = { Text("Minimum") }, modifier = Modifier.weight(1f), singleLine = true)
                OutlinedButton(onClick = { vm.setMinimum(minimum) }) { Text("Set minimum") }
            }

            Spacer(Modifier.height(12.dp))
            Text("History", style = MaterialTheme.typography.titleMedium)
            if (d.movements.isEmpty()) Text("No movements yet.", style = MaterialTheme.typography.bodySmall)
            d.movements.forEach { m ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(12.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text("${m.type} ${m.quantityDelta} → ${m.quantityAfter}", fontWeight = FontWeight.Medium)
                        Text(time.format(Date(m.createdAtEpochMs)) + (m.reason?.let { " · $it" } ?: ""), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
