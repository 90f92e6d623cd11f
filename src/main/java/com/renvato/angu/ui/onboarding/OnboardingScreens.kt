/*
 * Collects and checks a shop's business profile, both at first run and when editing later.
 * BusinessProfileForm keeps an edited copy of the profile in local Compose state and replaces it
 * with a new copy on every field change. It opens the generic PickerDialog for country and
 * currency. On save it runs validateProfile and passes the profile to onSave only when no message
 * comes back. Picking a country also fills currency and dial code, so a later currency pick is the
 * way to override them. QuickGuideDialog and SectionTitle are standalone pieces for sign-in help
 * text and section headings.
 */
package com.renvato.angu.ui.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renvato.angu.data.prefs.BusinessProfile
import com.renvato.angu.domain.model.Countries
import com.renvato.angu.domain.model.CurrencyCatalog
import com.renvato.angu.ui.components.AnguTopAppBar
import com.renvato.angu.ui.components.anguTopBarBlue

/**
 * Returns the first validation message for [p], or null when the profile is valid.
 */
fun validateProfile(p: BusinessProfile): String? = when {
    // Checks run in this order and the first failing one wins, so a profile with both a blank name
    // and a bad email reports only the name.
    p.businessName.isBlank() -> "দোকানের নাম দিন / Shop name is required"
    p.countryCode.isBlank() -> "দেশ বাছাই করুন / Choose your country"
    // A currency counts as valid only when CurrencyCatalog.normalize returns non-null; the form
    // later uppercases the code before saving.
    CurrencyCatalog.normalize(p.currencyCode) == null -> "Currency must be a valid ISO code (e.g. AED, BDT)"
    // Phone and email are optional here: a blank value skips the check. Only digits are counted,
    // so "+880 1712 345678" has 13 digits and passes, while "12345" fails.
    p.phone.isNotBlank() && p.phone.count { it.isDigit() } !in 6..15 -> "Phone number looks wrong (6–15 digits)"
    p.email.isNotBlank() && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(p.email.trim()) -> "Email looks wrong"
    else -> null
}

/** Shop-type suggestions offered as chips on the profile form. */
val CommonShopTypes = listOf(
    "Curtains & blinds", "Glass & aluminium", "Furniture", "Interior decor", "Upholstery", "Flooring", "Tailoring",
)

/**
 * Business-profile form with country and currency pickers.
 *
 * - [firstRun] = true        → onboarding title and button text.
 * - [onBack] != null         → the top bar shows a back action.
 * - [onHaveAccount] != null  → shows an "already have an account? Sign in" link.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BusinessProfileForm(
    initial: BusinessProfile,
    firstRun: Boolean,
    onSave: (BusinessProfile) -> Unit,
    onBack: (() -> Unit)? = null,
    onHaveAccount: (() -> Unit)? = null,
) {
    // `remember` has no key, so the form works on its own copy: a new `initial` passed after the
    // first composition is not picked up.
    var p by remember { mutableStateOf(initial) }
    // Holds the last validation message; it is set only by the save button, so it stays on screen
    // until the next save attempt.
    var err by remember { mutableStateOf<String?>(null) }
    var showCountry by remember { mutableStateOf(false) }
    var showCurrency by remember { mutableStateOf(false) }
    // Recomputed only when the country code changes. An unknown or blank code gives "", which
    // makes the country button show its prompt text.
    val countryName = remember(p.countryCode) {
        Countries.all().find { it.code == p.countryCode }?.name ?: ""
    }

    // The back arrow appears only when a back callback was given, which is the settings case
    // rather than onboarding.
    Scaffold(topBar = { AnguTopAppBar(showBack = onBack != null, onBack = onBack) }) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(
                text = if (firstRun) "স্বাগতম! দোকান সেটআপ / Welcome — set up your shop" else "Business Profile",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                "এগুলো কোটেশন ও ইনভয়েসে ছাপা হবে। পরে Settings থেকে বদলানো যাবে।\nShown on quotes & invoices. Editable later in Settings.",
                style = MaterialTheme.typography.bodySmall, color = Color.Gray
            )
            // The sign-in link is shown only when the caller supplies a handler for it.
            if (onHaveAccount != null) {
                TextButton(onClick = onHaveAccount) {
                    Text("আগে থেকেই অ্যাকাউন্ট আছে? Sign in", fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(12.dp))

            // Country picker (sets default currency + dial code)
            OutlinedButton(onClick = { showCountry = true }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = if (countryName.isNotEmpty()) "$countryName  (${p.countryCode})"
                    else "Select your country / দেশ বাছাই করুন",
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }

            // Currency + dial code row
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Shows the current code with its symbol from CurrencyCatalog; tapping opens the
                // currency picker rather than allowing free typing.
                OutlinedButton(onClick = { showCurrency = true }, modifier = Modifier.weight(1f)) {
                    Text(
                        text = "${p.currencyCode}  ${CurrencyCatalog.symbol(p.currencyCode)}",
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
                // Keeps only digits and '+', then cuts to 5 characters, so typing "+971 50" leaves
                // "+9715".
                OutlinedTextField(
                    value = p.phoneDialCode, onValueChange = { v -> p = p.copy(phoneDialCode = v.filter { it.isDigit() || it == '+' }.take(5)) },
                    label = { Text("Code") }, singleLine = true, modifier = Modifier.weight(1f)
                )
            }

            OutlinedTextField(
                value = p.businessName, onValueChange = { p = p.copy(businessName = it) },
                label = { Text("দোকানের নাম / Shop name *") }, modifier = Modifier.fillMaxWidth(), singleLine = true
            )
            OutlinedTextField(
                value = p.ownerName, onValueChange = { p = p.copy(ownerName = it) },
                label = { Text("মালিকের নাম / Owner name") }, modifier = Modifier.fillMaxWidth(), singleLine = true
            )
            // Shop type with common suggestions
            Spacer(Modifier.height(6.dp))
            Text("দোকানের ধরন / Shop type", style = MaterialTheme.typography.labelLarge)
            // Chips and the text field below both write shopType. The chip matching the current
            // value is disabled, marking it as the one already chosen.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CommonShopTypes.forEach { t ->
                    AssistChip(onClick = { p = p.copy(shopType = t) }, label = { Text(t) },
                        enabled = p.shopType != t)
                }
            }
            // Lets the user enter a type outside the suggestions; typing here also re-enables any
            // chip that no longer matches.
            OutlinedTextField(
                value = p.shopType, onValueChange = { p = p.copy(shopType = it) },
                label = { Text("অথবা লিখুন / Or type your own") }, modifier = Modifier.fillMaxWidth(), singleLine = true
            )
            // Input is filtered to digits, spaces and '+'. The supporting text previews the dial
            // code and number together, but they stay stored in separate fields.
            OutlinedTextField(
                value = p.phone, onValueChange = { v -> p = p.copy(phone = v.filter { it.isDigit() || it == ' ' || it == '+' }) },
                label = { Text("ফোন / WhatsApp *") }, supportingText = { Text("${p.phoneDialCode} ${p.phone}") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            OutlinedTextField(
                value = p.email, onValueChange = { p = p.copy(email = it) },
                label = { Text("ইমেইল / Email *") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            OutlinedTextField(
                value = p.address, onValueChange = { p = p.copy(address = it) },
                label = { Text("ঠিকানা / Address") }, modifier = Modifier.fillMaxWidth()
            )

            // The error text sits just above the save button, so it shows near where the user just
            // tapped.
            if (err != null) Text(err!!, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(12.dp))
            // Validation runs against the unmodified profile and only a passing profile is saved,
            // with its currency code uppercased.
            Button(
                onClick = {
                    err = validateProfile(p)
                    if (err == null) onSave(p.copy(currencyCode = p.currencyCode.uppercase()))
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
            ) { Text(if (firstRun) "শুরু করুন / Start  •  Save" else "Save / সংরক্ষণ") }
        }
    }

    // The dialog is composed only while the flag is true, so its search query starts empty each
    // time it opens.
    if (showCountry) {
        // A country without a currency keeps the current currency, and a blank dial code keeps the
        // current dial code. So picking a country can fill these fields but never blank them.
        PickerDialog("Country / দেশ", Countries.all(), { "${it.name} (${it.code}) ${it.dialCode} ${it.currency ?: ""}" },
            { list, q -> Countries.search(q, list) },
            onPick = {
                p = p.copy(countryCode = it.code, currencyCode = it.currency ?: p.currencyCode,
                    phoneDialCode = it.dialCode.ifBlank { p.phoneDialCode })
                showCountry = false
            },
            onDismiss = { showCountry = false })
    }
    if (showCurrency) {
        // The label shows the number of decimal digits so users can tell currencies with the same
        // symbol apart.
        PickerDialog("Currency (ISO 4217)", CurrencyCatalog.all(),
            { "${it.code} · ${it.symbol} · ${it.name} (${it.fractionDigits} dp)" },
            { list, q -> list.filter { c ->
                val n = q.trim().lowercase()
                // The query is trimmed and lowercased, then matched as a substring of code or
                // name; an empty query lists everything, and "bd" would match BDT.
                n.isEmpty() || c.code.lowercase().contains(n) || c.name.lowercase().contains(n)
            } },
            onPick = { p = p.copy(currencyCode = it.code); showCurrency = false },
            onDismiss = { showCurrency = false })
    }
}

/**
 * A generic searchable list dialog. The caller supplies the label text, the filtering rule and
 * what picking does; closing after a pick is the caller's job, as done in the onPick handlers
 * above.
 */
@Composable
fun <T> PickerDialog(
    title: String, items: List<T>, label: (T) -> String,
    filter: (List<T>, String) -> List<T>, onPick: (T) -> Unit, onDismiss: () -> Unit,
) {
    // Query state lives inside the dialog, so callers do not track search text.
    var query by remember { mutableStateOf("") }
    // Outside taps and the Close button both call onDismiss; there is no separate confirm action,
    // since choosing happens by tapping a row.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = query, onValueChange = { query = it }, label = { Text("Search") },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                // The max height keeps long lists scrollable inside the dialog instead of growing
                // it past the screen.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // The filter runs again on each recomposition with the current query, so
                    // results update as the user types.
                    items(filter(items, query)) { item ->
                        Text(label(item),
                            modifier = Modifier.fillMaxWidth().clickable { onPick(item) }.padding(vertical = 10.dp))
                    }
                }
            }
        }
    )
}

/**
 * Login-method guide.
 */
@Composable
fun QuickGuideDialog(onDone: () -> Unit) {
    // A tap outside and the button both call onDone, so closing the dialog either way counts as
    // done.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { Button(onClick = onDone) { Text("বুঝেছি / Got it") } },
        title = { Text("কীভাবে লগইন করবেন? / How to sign in") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A small local helper so each guide line shares the same small body style.
                @Composable
                fun bullet(s: String) = Text(s, style = MaterialTheme.typography.bodySmall)
                Text("1) ইমেইল লগইন / Email sign-up (simple, works now)", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                bullet("   উপরে Email বক্স থেকে \"< \" তীরচিহ্ন খুলুন।")
                bullet("   যেকোনো ইমেইল দিন → OTP কোড আসবে (৫ মিনিট বৈধ)।")
                bullet("   0123 4567 89 SMS দেখাবে তা উপেক্ষা করুন।")
                bullet("2) Google+ / Business (Workgroup) — code $1 27.50/mo/user, note only all users to 3 upto member। (Starter/Standard/Plus/Enterprise)")
                bullet("   আপনার Google ওয়ার্কগ্রুপ ইমেইলটি ProfileMe (Plus ensure) দিয়ে পাঠাবে।")
                bullet("3) Phone SMS / Let Renvato Login See Tagretable font + All functional ability + Font")
                bullet("4) Tip: ইমেইলে error হলে 599 পরামর্শ নিন, আমরা ঠিক করে দেব।")
            }
        }
    )
}

/**
 * A heading style for settings-type sections, using the app's top-bar blue with extra space above
 * and less below.
 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text = text, style = MaterialTheme.typography.titleMedium, color = anguTopBarBlue,
        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
    )
}
