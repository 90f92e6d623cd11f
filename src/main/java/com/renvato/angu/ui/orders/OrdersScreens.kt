/*
 * Renders the order list and the order detail screen from two state flows on OrdersViewModel. The
 * list collects `orders` and reports a tapped card's id through `onOpen`. The detail screen asks
 * the view model to load the given id, then draws everything from the detail state: panel toggles,
 * status updates, payments and cancellation go back to the view model, whose updated flags and
 * data return through that same state. Delivery, installation and invoice navigation leave through
 * caller-supplied callbacks. ActionRow and MoneyPaymentBlock are private helpers used only by the
 * detail screen.
 */
package com.renvato.angu.ui.orders

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.ui.components.AnguTopAppBar
import com.renvato.angu.ui.components.DatePickerField
import com.renvato.angu.ui.components.MoneyMajorTextField

/**
 * Each card shows one order, with its amounts formatted in the order's own currency; tapping a
 * card passes only the order id to `onOpen`.
 */
@Composable
fun OrderListScreen(viewModel: OrdersViewModel, onOpen: (Long) -> Unit) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // list stops updating when the screen is in the background.
    val orders by viewModel.orders.collectAsStateWithLifecycle()
    Scaffold(topBar = { AnguTopAppBar(title = "Orders") }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Text("Orders", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // An empty list shows a hint instead of the LazyColumn.
            if (orders.isEmpty()) Text("No orders yet. Convert an ACCEPTED quotation.")
            else LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying rows by id keeps each row's identity across list changes; LazyColumn
                // throws if two orders share an id.
                items(orders, key = { it.id }) { order ->
                    Card(modifier = Modifier.fillMaxWidth().clickable { onOpen(order.id) }, shape = RoundedCornerShape(12.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(order.number, fontWeight = FontWeight.Bold)
                                // The production status is shown as its raw string in one fixed
                                // amber colour, whatever its value.
                                Text(order.productionStatus, color = Color(0xFFFFA000), fontWeight = FontWeight.Bold)
                            }
                            // Amounts are minor units; converting them to display text is left to
                            // MoneyFormat together with the currency code.
                            Text("Total ${MoneyFormat.format(order.totalMinor, order.currencyCode)}")
                            Text("Paid ${MoneyFormat.format(order.paidMinor, order.currencyCode)} · Due ${MoneyFormat.format(order.dueMinor, order.currencyCode)}")
                            // A null delivery date shows a dash.
                            Text("Expected delivery: ${order.expectedDeliveryDate ?: "—"}")
                            Text("Status: ${order.status} · Fulfilment: ${order.fulfilmentStatus}")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Detail view of one order, with collapsible action panels and lists of its deliveries and
 * installations. Navigation targets receive the order id or the delivery or installation id. The
 * Invoice button appears only when `onInvoice` is supplied.
 */
@Composable
fun OrderDetailScreen(
    orderId: Long,
    viewModel: OrdersViewModel,
    onCreateDelivery: (Long) -> Unit,
    onOpenDelivery: (Long) -> Unit,
    onScheduleInstallation: (Long) -> Unit,
    onOpenInstallation: (Long) -> Unit,
    onInvoice: ((OrderDetailState) -> Unit)? = null,
) {
    val state by viewModel.detail.collectAsStateWithLifecycle()
    // Keyed on orderId, so loadDetail runs once on entry and again only when the id changes, not
    // on every recomposition.
    LaunchedEffect(orderId) { viewModel.loadDetail(orderId) }
    // The order stays null until loadDetail has filled the state.
    val order = state.order

    Scaffold(topBar = { AnguTopAppBar(title = "Order details") }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            if (order == null) {
                // A load error replaces the loading text, so a failed load never shows as
                // endlessly loading.
                Text(state.error ?: "Loading…")
                // Column is inline, so this labelled return leaves the Scaffold content lambda and
                // nothing below is drawn while the order is null.
                return@Scaffold
            }
            // This currency is also used for the item and payment amounts further down.
            val cur = order.currencyCode
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(order.number, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(order.productionStatus, color = Color.White, fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(Color(0xFFFF9800), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp))
            }
            state.customerName?.let { Text("Customer: $it") }
            onInvoice?.let {
                // The callback receives the whole current detail state, not just the order.
                Button(onClick = { it(state) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Invoice") }
            }
            Spacer(Modifier.height(8.dp))
            Text("Total ${MoneyFormat.format(order.totalMinor, cur)}")
            Text("Paid ${MoneyFormat.format(order.paidMinor, cur)}")
            Text("Due ${MoneyFormat.format(order.dueMinor, cur)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            order.expectedDeliveryDate?.let { Text("Expected delivery: $it") }
            // A fulfilment value in the detail state wins over the order's stored string; for
            // example, when state.fulfilment is set, its enum name is shown.
            Text("Payment status: ${order.status} · Fulfilment: ${state.fulfilment?.name ?: order.fulfilmentStatus}")

            // The error and the message are independent, so both can show at once.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Spacer(Modifier.height(12.dp))

            // Update Status
            ActionRow("Update Status", Icons.Default.Build) { viewModel.toggleUpdateStatus(!state.showUpdateStatus) }
            // The toggle sends the negation of the current flag, and the panel opens only once the
            // view model reflects it back in state.
            if (state.showUpdateStatus) {
                Column(Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // These four strings are passed unchanged to updateProductionStatus; the when
                    // below only picks each button's text colour.
                    listOf("PRODUCTION", "READY", "INSTALLED", "COMPLETED").forEach { status ->
                        OutlinedButton(onClick = { viewModel.updateProductionStatus(status) }, modifier = Modifier.fillMaxWidth()) {
                            Text(status, color = when (status) {
                                "PRODUCTION" -> Color(0xFFFFA000)
                                "READY" -> Color(0xFF2196F3)
                                "INSTALLED" -> Color(0xFF4CAF50)
                                "COMPLETED" -> Color(0xFF9C27B0)
                                else -> Color.Unspecified
                            }, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Add Payment (Money)
            ActionRow("Add Payment", Icons.Default.Payments) { viewModel.toggleAddPayment(!state.showAddPayment) }
            // The payment form exists only while showAddPayment is true.
            if (state.showAddPayment) MoneyPaymentBlock(state, viewModel)

            // View Items
            ActionRow("View Items", Icons.Default.Inventory2) { viewModel.toggleItems() }
            // Unlike the other toggles, toggleItems takes no argument. This panel also lists
            // recorded payments when there are any.
            if (state.showItems) {
                state.items.forEach { item ->
                    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(12.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(item.description, fontWeight = FontWeight.Medium)
                            // The line total is read from the item, not multiplied here, so it is
                            // shown as stored even if it differs from quantity times rate.
                            Text("${item.quantity} × ${MoneyFormat.format(item.rateMinor, cur)} = ${MoneyFormat.format(item.lineTotalMinor, cur)}")
                        }
                    }
                }
                if (state.payments.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text("Payments", style = MaterialTheme.typography.titleSmall)
                    state.payments.forEach { Text("${MoneyFormat.format(it.amountMinor, cur)} · ${it.method}", style = MaterialTheme.typography.bodySmall) }
                }
            }

            // Schedule Delivery / Installation
            if (order.status != "CANCELLED") {
                // Both scheduling rows are hidden once the order status is CANCELLED; each passes
                // only the order id to its callback.
                ActionRow("Schedule Delivery", Icons.Default.CalendarMonth) { onCreateDelivery(order.id) }
                ActionRow("Schedule Installation", Icons.Default.Build) { onScheduleInstallation(order.id) }
            }

            // Deliveries
            Spacer(Modifier.height(12.dp))
            Text("Deliveries", style = MaterialTheme.typography.titleSmall)
            // An empty list shows a short placeholder instead of cards.
            if (state.deliveries.isEmpty()) Text("None yet.", style = MaterialTheme.typography.bodySmall)
            else state.deliveries.forEach { d ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onOpenDelivery(d.id) }, shape = RoundedCornerShape(12.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(d.status, fontWeight = FontWeight.Bold)
                        // A null assignee shows a dash.
                        Text("Scheduled: ${d.scheduledDate} by ${d.assignedStaff ?: "—"}")
                    }
                }
            }

            // Installations
            Spacer(Modifier.height(8.dp))
            Text("Installations", style = MaterialTheme.typography.titleSmall)
            // An empty list shows a short placeholder instead of cards.
            if (state.installations.isEmpty()) Text("None yet.", style = MaterialTheme.typography.bodySmall)
            else state.installations.forEach { job ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onOpenInstallation(job.id) }, shape = RoundedCornerShape(12.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(job.status, fontWeight = FontWeight.Bold)
                        // A null assignee shows a dash.
                        Text("Scheduled: ${job.scheduledDate} by ${job.assignedStaff ?: "—"}")
                    }
                }
            }

            // Cancel
            if (order.status != "CANCELLED" && order.status != "FULFILLED") {
                // Cancelling is offered only while the status is neither CANCELLED nor FULFILLED.
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { viewModel.cancel(order.id) }, modifier = Modifier.fillMaxWidth()) { Text("Cancel Order") }
            }
        }
    }
}

/**
 * A full-width card used as a navigation-style row, with a leading icon, a label and a trailing
 * arrow; the whole card handles the click.
 */
@Composable
private fun ActionRow(label: String, icon: androidx.compose.ui.graphics.vector.ImageVector, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color.White), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A null content description marks the icon as decorative for accessibility
                // services.
                Icon(icon, null, tint = Color(0xFF087BFF))
                Text(label, style = MaterialTheme.typography.titleSmall)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color.Gray)
        }
    }
}

/**
 * A form that edits the pending payment fields held in the detail state; each edit goes to its own
 * view-model handler and the form keeps no state of its own.
 */
@Composable
private fun MoneyPaymentBlock(detail: OrderDetailState, viewModel: OrdersViewModel) {
    Column(Modifier.padding(vertical = 8.dp)) {
        // The amount is entered as major-unit text, unlike the minor-unit amounts shown elsewhere
        // on the screen.
        MoneyMajorTextField(
            detail.paymentAmountMajor,
            viewModel::onPaymentAmountChange,
            "Amount (${detail.order?.currencyCode ?: MoneyFormat.baseCurrency})",
        )
        DatePickerField("Date", detail.paymentDate, viewModel::onPaymentDateChange)
        OutlinedTextField(value = detail.paymentMethod, onValueChange = viewModel::onPaymentMethodChange, label = { Text("Payment method") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // The button takes no values of its own; submitPayment works from whatever the view model
        // already holds.
        Button(onClick = viewModel::submitPayment, modifier = Modifier.fillMaxWidth()) { Text("Save Payment") }
    }
}
