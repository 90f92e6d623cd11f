package com.renvato.angu.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import com.renvato.angu.ui.components.AnguTopBarBlue

@Composable
fun ReportsScreen(vm: ReportsViewModel) {
    val s by vm.state.collectAsStateWithLifecycle()
    // The view model outlives the screen, so each visit reloads the shown month.
    LaunchedEffect(Unit) { vm.load() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Reports", style = MaterialTheme.typography.titleLarge)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = vm::previousMonth) { Text("‹ Previous") }
            Text(s.yearMonth.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            TextButton(onClick = vm::nextMonth) { Text("Next ›") }
        }
        s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        s.report?.let { r ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Figure("Sales", MoneyFormat.format(r.salesMinor))
                Figure("Collected", MoneyFormat.format(r.collectedMinor))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Figure("Outstanding", MoneyFormat.format(r.dueMinor))
                Figure("Orders", r.orderCount.toString())
            }
        }
        if (s.trend.isNotEmpty()) {
            Text("Sales, last ${s.trend.size} months", style = MaterialTheme.typography.titleMedium)
            val max = s.trend.maxOf { it.salesMinor }.coerceAtLeast(1)
            s.trend.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(p.label, Modifier.width(40.dp))
                    Box(Modifier.weight(1f)) {
                        Box(Modifier.fillMaxWidth(p.salesMinor.toFloat() / max).height(14.dp).background(AnguTopBarBlue, RoundedCornerShape(4.dp)))
                    }
                    Text(MoneyFormat.format(p.salesMinor), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun RowScope.Figure(label: String, value: String) {
    Card(Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(label, style = MaterialTheme.typography.bodySmall)
        }
    }
}
