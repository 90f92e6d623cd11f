package com.renvato.angu.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvato.angu.domain.model.MoneyFormat

@Composable
fun DashboardScreen(
    vm: DashboardViewModel,
    onAddCustomer: () -> Unit,
    onAddProduct: () -> Unit,
    onNewMeasurement: () -> Unit,
    onNewQuotation: () -> Unit,
    onQuickSale: () -> Unit,
    onDeliveries: () -> Unit,
    onQuickAddSale: () -> Unit,
    onQuickAddPayment: () -> Unit,
    onShowTodayStatus: () -> Unit,
    todaySummary: List<String>,
    // The caller fills this from loadTodaySummary's second value: whether local data is empty.
    localDataEmpty: Boolean,
    onShowGuide: () -> Unit,
) {
    val s by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { vm.refresh() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(s.greeting, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                if (s.businessName.isNotBlank()) Text(s.businessName, style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onClick = onShowGuide) { Text("Guide") }
        }
        s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        s.overview?.let { o ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Tile("Measurements", o.measurementCount.toString(), onNewMeasurement)
                Tile("Orders", o.orderCount.toString(), onNewQuotation)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Tile("Deliveries", o.deliveryCount.toString(), onDeliveries)
                Tile("To collect", MoneyFormat.format(o.expectedCollectionMinor), onQuickAddPayment)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onQuickAddSale, modifier = Modifier.weight(1f)) { Text("+ Sale") }
            Button(onClick = onQuickAddPayment, modifier = Modifier.weight(1f)) { Text("+ Payment") }
        }
        Card(Modifier.fillMaxWidth().clickable(onClick = onShowTodayStatus), shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Today", style = MaterialTheme.typography.titleMedium)
                if (todaySummary.isEmpty()) Text("Loading…", style = MaterialTheme.typography.bodySmall)
                todaySummary.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        if (localDataEmpty) Text("No shop data on this phone yet: add a customer, or restore a backup from Settings.", color = MaterialTheme.colorScheme.primary)
        Text("Quick actions", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = onAddCustomer, modifier = Modifier.fillMaxWidth()) { Text("Add customer") }
        OutlinedButton(onClick = onAddProduct, modifier = Modifier.fillMaxWidth()) { Text("Add product") }
        OutlinedButton(onClick = onNewMeasurement, modifier = Modifier.fillMaxWidth()) { Text("New measurement") }
        OutlinedButton(onClick = onNewQuotation, modifier = Modifier.fillMaxWidth()) { Text("New quotation") }
        OutlinedButton(onClick = onQuickSale, modifier = Modifier.fillMaxWidth()) { Text("Quick sale") }
        OutlinedButton(onClick = onDeliveries, modifier = Modifier.fillMaxWidth()) { Text("Deliveries") }
    }
}

@Composable
private fun RowScope.Tile(label: String, value: String, onClick: () -> Unit) {
    Card(Modifier.weight(1f).clickable(onClick = onClick), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(label, style = MaterialTheme.typography.bodySmall)
        }
    }
}
