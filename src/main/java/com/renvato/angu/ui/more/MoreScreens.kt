/*
 * Builds two Compose screens. The first is a scrolling menu that passes each tap to a navigation
 * callback supplied by the caller. The second is a form that edits a business profile and saves
 * it. The menu does no navigation itself: each card only calls the lambda it was given, so the
 * host decides where each row leads. The profile form loads once from the store into local state
 * and swaps in a modified copy on every keystroke. It writes back only when Save is pressed, and
 * Done just calls the back callback.
 */
package com.renvato.angu.ui.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvato.angu.data.prefs.BusinessProfile
import com.renvato.angu.data.prefs.BusinessProfileStore

/**
 * The first seven callbacks have no default, so callers must pass them. Callbacks from onStock
 * onward default to empty lambdas. If a caller omits one, its row still renders but does nothing
 * when tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoreScreen(
    onBusinessProfile: () -> Unit,
    onProducts: () -> Unit,
    onFormulas: () -> Unit,
    onMeasurements: () -> Unit,
    onQuotations: () -> Unit,
    onDeliveries: () -> Unit,
    onInstallations: () -> Unit,
    onStock: () -> Unit = {},
    onSuppliers: () -> Unit = {},
    onReports: () -> Unit = {},
    onAnguAi: () -> Unit = {},
    onStaff: () -> Unit = {},
    onTasks: () -> Unit = {},
    onDues: () -> Unit = {},
    onSettings: () -> Unit = {},
    onGuide: () -> Unit = {},
    onAccount: () -> Unit = {},
) {
    // Padding from the Scaffold is applied before verticalScroll, so the content starts below the
    // top bar. The 16dp padding after it sits inside the scrolled area, so it moves with the rows.
    Scaffold(topBar = { TopAppBar(title = { Text("More") }) }) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text("ANGU Agent", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            MoreRow("🤖 ANGU Agent — লিখে কাজ করুন / chat assistant", onAnguAi)
            Spacer(Modifier.height(12.dp))
            // Sections appear in the order written here. Each header is followed by 8dp of space,
            // and each section ends with 12dp before the next header.
            Text("কাজ / Work", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            MoreRow("কোটেশন / Quotations", onQuotations)
            MoreRow("বাকি / Dues", onDues)
            MoreRow("ডেলিভারি / Deliveries", onDeliveries)
            MoreRow("ফিটিং / Installations", onInstallations)
            MoreRow("মাপ / Measurements", onMeasurements)
            MoreRow("স্টাফ / Staff", onStaff)
            MoreRow("কাজের তালিকা / Tasks", onTasks)
            Spacer(Modifier.height(12.dp))
            Text("পণ্য ও হিসাব / Catalog & reports", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            MoreRow("পণ্য / Products", onProducts)
            MoreRow("ফর্মুলা / Formulas", onFormulas)
            MoreRow("স্টক / Stock", onStock)
            MoreRow("সাপ্লায়ার / Suppliers", onSuppliers)
            MoreRow("রিপোর্ট / Reports", onReports)
            Spacer(Modifier.height(12.dp))
            Text("সেটিংস / Settings", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            MoreRow("দোকানের তথ্য / Business Profile", onBusinessProfile)
            MoreRow("সেটিংস: রিমাইন্ডার, মুদ্রা, ANGU AI / Settings", onSettings)
            MoreRow("অ্যাকাউন্ট ও ব্যাকআপ / Account & backup", onAccount)
            MoreRow("সহজ গাইড / Quick guide", onGuide)
            // The larger 24dp gap separates the footer text from the last settings row.
            Spacer(Modifier.height(24.dp))
            Text(
                "ANGU Business · Powered by Example Labs",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws one menu entry as a full-width rounded card whose whole surface is the tap target.
 */
@Composable
private fun MoreRow(label: String, onClick: () -> Unit) {
    // clickable comes after the vertical padding, so the 4dp gaps between cards do not respond to
    // taps. Only the card's own area does.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
    ) {
        Text(label, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * All edits are held in memory until Save is pressed. The store is touched only by load on entry
 * and by save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessProfileScreen(
    store: BusinessProfileStore,
    onBack: () -> Unit = {},
) {
    // Because remember has no keys, store.load() runs only on first composition. Later
    // recompositions keep the edited copy, and the store is not read again while this screen stays
    // composed.
    var profile by remember { mutableStateOf(store.load()) }
    // When null, no status line is shown. The Save button sets it to "Saved", and nothing here
    // clears it, so it stays visible even after further edits.
    var message by remember { mutableStateOf<String?>(null) }
    Scaffold(topBar = { TopAppBar(title = { Text("Business Profile") }) }) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(
                "Used on Quotation PDFs. Leave blank for placeholders — never hardcode real business data in the app.",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // Each field replaces the whole profile with a copy that changes one property.
            // Assigning the state triggers recomposition, and the field then shows the new text.
            OutlinedTextField(
                profile.businessName,
                { profile = profile.copy(businessName = it) },
                Modifier.fillMaxWidth(),
                label = { Text("Business name") },
                singleLine = true,
            )
            OutlinedTextField(
                profile.logoPlaceholder,
                { profile = profile.copy(logoPlaceholder = it) },
                Modifier.fillMaxWidth(),
                label = { Text("Logo placeholder text") },
                singleLine = true,
            )
            // Address is the only field without singleLine, so it can hold line breaks.
            OutlinedTextField(
                profile.address,
                { profile = profile.copy(address = it) },
                Modifier.fillMaxWidth(),
                label = { Text("Address") },
            )
            OutlinedTextField(
                profile.phone,
                { profile = profile.copy(phone = it) },
                Modifier.fillMaxWidth(),
                label = { Text("Phone") },
                singleLine = true,
            )
            OutlinedTextField(
                profile.email,
                { profile = profile.copy(email = it) },
                Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true,
            )
            // This sits just above the Save button, so the confirmation appears near the action
            // that produced it.
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Spacer(Modifier.height(12.dp))
            // Saves the current in-memory profile. The message is set only after save returns, so
            // if save throws, "Saved" is never shown.
            Button(
                onClick = {
                    store.save(profile)
                    message = "Saved"
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
            // Done only calls onBack and does not save, so any edits made after the last Save are
            // not written to the store.
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("Done")
            }
        }
    }
}
