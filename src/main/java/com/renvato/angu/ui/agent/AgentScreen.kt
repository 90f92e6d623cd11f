package com.renvato.angu.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvato.angu.bot.agent.ActionType
import com.renvato.angu.bot.agent.AgentMessage
import com.renvato.angu.ui.components.AnguTopAppBar

/**
 * The agent conversation: messages with their cards and actions, the brain's status line and an
 * input. Confirm and Cancel act once per pending id.
 */
@Composable
fun AgentScreen(vm: AgentViewModel, onOpenRoute: (String) -> Unit, onBack: () -> Unit) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    var input by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    // New replies scroll into view.
    LaunchedEffect(ui.messages.size, ui.busy) { scroll.animateScrollTo(scroll.maxValue) }
    Scaffold(topBar = { AnguTopAppBar(showBack = true, onBack = onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(vm.modeLabel, style = MaterialTheme.typography.labelSmall, color = Color.Gray, modifier = Modifier.weight(1f))
                TextButton(onClick = vm::clear) { Text("Clear") }
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ui.messages.forEach { m -> MessageItem(m, ui.handled, vm, onOpenRoute) }
                if (ui.busy) CircularProgressIndicator(Modifier.size(24.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Type a request…") },
                )
                IconButton(onClick = { vm.send(input); input = "" }, enabled = !ui.busy) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MessageItem(m: AgentMessage, handled: Set<String>, vm: AgentViewModel, onOpenRoute: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.fromUser) Alignment.End else Alignment.Start) {
        Surface(
            color = if (m.fromUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Text(m.text, Modifier.padding(10.dp))
        }
        m.card?.let { c ->
            Card(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                Column(Modifier.padding(10.dp)) {
                    Text(c.title, fontWeight = FontWeight.Bold)
                    c.lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        if (m.actions.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                m.actions.forEach { a ->
                    val once = a.type == ActionType.CONFIRM || a.type == ActionType.CANCEL
                    OutlinedButton(
                        onClick = {
                            when (a.type) {
                                ActionType.SEND -> vm.send(a.payload, showAsUser = a.label)
                                ActionType.CONFIRM -> vm.confirm(a.payload)
                                ActionType.CANCEL -> vm.cancel(a.payload)
                                ActionType.OPEN -> onOpenRoute(a.payload)
                            }
                        },
                        enabled = !(once && a.payload in handled),
                    ) { Text(a.label) }
                }
            }
        }
    }
}
