/*
 * Shows a placeholder assistant screen built with Jetpack Compose: a scrollable, centered column
 * with an avatar, a greeting, a "Coming soon" label, preview suggestion chips and a disabled
 * command bar. The only state is the command text. Because the text field is disabled, that text
 * stays an empty string. Passing a back callback is what makes the top bar show a back button.
 */
package com.renvato.angu.ui.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvato.angu.ui.components.AnguTopAppBar
import com.renvato.angu.ui.components.anguTopBarBlue

/**
 * These labels are only displayed as chips and their clicks do nothing, so editing this list
 * changes the visible previews and nothing else.
 */
private val SUGGESTIONS = listOf(
  "Show today's deliveries",
  "Create a quotation",
  "Check stock",
  "Show customers with due payments",
  "Assign installation",
)

/**
 * FlowRow is an experimental layout API, so this opt-in is required to use it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AnguAiComingSoonScreen(onBack: (() -> Unit)? = null) {
  // This value survives recomposition but not configuration changes, because it uses remember
  // rather than rememberSaveable.
  var command by remember { mutableStateOf("") }
  // A null onBack hides the back button. In the column below, the scaffold padding is applied
  // before verticalScroll, so the top-bar inset stays fixed, while the later 16.dp padding scrolls
  // with the content.
  Scaffold(
    topBar = { AnguTopAppBar(showBack = onBack != null, onBack = onBack) },
  ) { padding ->
    Column(
      modifier =
        Modifier
          .fillMaxSize()
          .padding(padding)
          .verticalScroll(rememberScrollState())
          .padding(16.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Surface(
        modifier = Modifier.size(64.dp),
        shape = CircleShape,
        color = anguTopBarBlue,
      ) {
        // The Box fills the 64.dp circle so the emoji sits at its exact center.
        Box(
          contentAlignment = Alignment.Center,
          modifier = Modifier.fillMaxSize(),
        ) {
          Text("🤖", style = MaterialTheme.typography.headlineMedium)
        }
      }
      Spacer(Modifier.height(12.dp))
      Text(
        text = "Hi I'm ANGU AI",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
      )
      Text(
        text = "How can I help you today?",
        style = MaterialTheme.typography.bodyMedium,
        color = Color.Gray,
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = "Coming soon",
        style = MaterialTheme.typography.labelLarge,
        color = Color(0xFFEF6C00),
        fontWeight = FontWeight.Bold,
      )

      Spacer(Modifier.height(16.dp))
      // Chips wrap onto new lines when the width runs out, with 8.dp between chips and between
      // rows.
      FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Each label gets one chip with an empty click handler, so tapping a chip has no effect.
        SUGGESTIONS.forEach { label ->
          SuggestionChip(
            onClick = { },
            label = { Text(label) },
          )
        }
      }

      Spacer(Modifier.height(24.dp))
      // weight(1f) gives the text field all the width left after the send button has been
      // measured.
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Input and send are disabled until the assistant is available
        OutlinedTextField(
          value = command,
          onValueChange = { command = it },
          modifier = Modifier.weight(1f),
          enabled = false,
          placeholder = { Text("Type your command...") },
          shape = RoundedCornerShape(24.dp),
        )
        // The arrow's color is set directly on the Text, so it stays blue even though the disabled
        // button would otherwise dim its content.
        IconButton(onClick = { }, enabled = false) {
          Text("➤", style = MaterialTheme.typography.titleLarge, color = anguTopBarBlue)
        }
      }
      Spacer(Modifier.height(8.dp))
      Text(
        text = "ANGU AI is coming soon — suggestions are previews only.",
        style = MaterialTheme.typography.labelSmall,
        color = Color.Gray,
      )
    }
  }
}
