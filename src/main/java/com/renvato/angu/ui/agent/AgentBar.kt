package com.renvato.angu.ui.agent

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The strip above the bottom bar: a field that sends to the agent, and a button that opens it. */
@Composable
fun AgentBar(onSend: (String) -> Unit, onOpen: () -> Unit) {
    var text by remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onOpen) { Icon(Icons.Default.Psychology, contentDescription = "Open agent") }
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text("Ask ANGU Agent…") },
        )
        IconButton(onClick = {
            if (text.isNotBlank()) onSend(text)
            text = ""
        }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send to agent") }
    }
}
