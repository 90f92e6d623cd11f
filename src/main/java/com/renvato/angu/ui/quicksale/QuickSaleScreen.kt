package com.renvato.angu.ui.quicksale

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvato.angu.data.local.entity.CustomerEntity
import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.model.PaymentMethod
import com.renvato.angu.domain.service.QuickDocumentService
import com.renvato.angu.domain.service.QuotationLineDraft
import com.renvato.angu.ui.components.AnguTopAppBar
import com.renvato.angu.ui.components.DatePickerField
import com.renvato.angu.ui.components.MoneyMajorTextField
import com.renvato.angu.ui.components.PickerOption
import com.renvato.angu.ui.components.SearchPickerField
import kotlinx.coroutines.launch

private data class SaleLine(val description: String = "", val quantity: String = "1", val rate: String = "")

/** One-screen sale: a customer and lines, then a direct order (with advance) or a quote. */
@Composable
fun QuickSaleScreen(
    customerRepository: CustomerRepository,
    service: QuickDocumentService,
    onOrderClick: (Long) -> Unit,
    onQuotationClick: (Long) -> Unit,
    onBack: () -> Unit,
) {
    val customers by remember(customerRepository) { customerRepository.observeAll() }
        .collectAsStateWithLifecycle(emptyList<CustomerEntity>())
    var customer by remember { mutableStateOf<PickerOption?>(null) }
    val lines = remember { mutableStateListOf(SaleLine()) }
    var discount by remember { mutableStateOf("0") }
    var advance by remember { mutableStateOf("0") }
    var method by remember { mutableStateOf(PaymentMethod.CASH) }
    var deliveryDate by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val cur = MoneyFormat.baseCurrency

    // Builds the drafts and runs [make] with the customer id; any failure shows as the error line.
    fun submit(make: suspend (Long, List<QuotationLineDraft>) -> Unit) {
        scope.launch {
            message = try {
                val cid = customer?.id ?: error("Choose a customer")
                val drafts = lines.filter { it.description.isNotBlank() }.map {
                    QuotationLineDraft(description = it.description.trim(), quantity = it.quantity.trim(), rateMinor = MoneyFormat.parseMajorToMinorHalfUp(it.rate, cur))
                }
                make(cid, drafts)
                null
            } catch (t: Throwable) {
                t.message ?: "Failed"
            }
        }
    }

    Scaffold(topBar = { AnguTopAppBar(title = "Quick sale", showBack = true, onBack = onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("Quick sale", style = MaterialTheme.typography.titleLarge)
            // Positional: the picker's default filter matches the name, the phone (subtitle) or the id.
            SearchPickerField("Customer", customer?.title, customers.map { PickerOption(it.id, it.name, it.phone.orEmpty()) }, { customer = it })
            lines.forEachIndexed { i, line ->
                Spacer(Modifier.height(8.dp))
                Text("Line ${i + 1}", style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(line.description, { lines[i] = line.copy(description = it) }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(line.quantity, { lines[i] = line.copy(quantity = it) }, label = { Text("Qty") }, modifier = Modifier.weight(1f), singleLine = true)
                    MoneyMajorTextField(line.rate, { lines[i] = line.copy(rate = it) }, "Rate ($cur)", Modifier.weight(1f))
                }
            }
            TextButton(onClick = { lines.add(SaleLine()) }) { Text("+ Add line") }
            MoneyMajorTextField(discount, { discount = it }, "Discount ($cur)")
            OutlinedTextField(notes, { notes = it }, label = { Text("Notes") }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            Text("For an order", style = MaterialTheme.typography.titleSmall)
            MoneyMajorTextField(advance, { advance = it }, "Advance ($cur)")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PaymentMethod.entries.forEach { m -> FilterChip(selected = m == method, onClick = { method = m }, label = { Text(m.name) }) }
            }
            DatePickerField("Expected delivery", deliveryDate, { deliveryDate = it })
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    submit { cid, drafts ->
                        val d = service.createQuote(cid, drafts, cur, MoneyFormat.parseMajorToMinorHalfUp(discount, cur), notes.ifBlank { null })
                        onQuotationClick(d.quotation.id)
                    }
                }, modifier = Modifier.weight(1f)) { Text("Make quote") }
                Button(onClick = {
                    submit { cid, drafts ->
                        val order = service.createOrder(
                            cid, drafts, cur, MoneyFormat.parseMajorToMinorHalfUp(discount, cur),
                            MoneyFormat.parseMajorToMinorHalfUp(advance, cur), method.name, deliveryDate.ifBlank { null }, notes.ifBlank { null },
                        )
                        onOrderClick(order.id)
                    }
                }, modifier = Modifier.weight(1f)) { Text("Make order") }
            }
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
        }
    }
}
