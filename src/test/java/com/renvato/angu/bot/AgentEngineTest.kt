/*
 * Drives the assistant engine end to end through the app container. Each test sends an intent name
 * with key=value fields and reads the reply messages back as plain text. For writes, the test
 * takes the CONFIRM or CANCEL payload from the preview and hands it back to the engine. The
 * assertions then query the repositories and services directly, to see what the confirmed action
 * changed. setUp builds a new container and sets the AI server fields before any test touches the
 * engine, which is read from the container on each access.
 */
package com.renvato.angu.bot

import android.app.Application
import com.renvato.angu.bot.agent.ActionType
import com.renvato.angu.bot.agent.AgentMessage
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.bot.tools.impl.GetOrderDueTool
import com.renvato.angu.di.AppContainer
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The assistant through the engine the container builds, its settings pointing at the stand-in AI server
 * (stubs/start.sh start), which takes an intent name and key=value fields.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgentEngineTest {
    private lateinit var c: AppContainer
    private val engine get() = c.agentEngine
    /**
     * Today's date in ISO form, as LocalDate.toString gives it, so the listings that read the
     * current day find the reminders and deliveries made with it.
     */
    private val today = LocalDate.now().toString()

    @Before
    fun setUp() {
        c = AppContainer(RuntimeEnvironment.getApplication())
        // ANGU_AI_PORT overrides the port; without it the default 8444 is used.
        val port = System.getenv("ANGU_AI_PORT") ?: "8444"
        c.appSettingsStore.update { it.copy(aiServerEnabled = true, aiServerUrl = "https://localhost:$port") }
    }

    private fun test(block: suspend () -> Unit) = runBlocking { block() }

    private fun List<AgentMessage>.text() =
        joinToString("\n") { m -> listOfNotNull(m.text, m.card?.title, *m.card?.lines.orEmpty().toTypedArray()).joinToString("\n") }

    /**
     * Returns the payload of the first action of that type across all messages; first throws
     * NoSuchElementException when no message offers it, which fails the test.
     */
    private fun List<AgentMessage>.action(type: ActionType) = flatMap { it.actions }.first { it.type == type }.payload

    /** Says [text]; expects a preview and confirms it. */
    private suspend fun confirmed(text: String): List<AgentMessage> = engine.confirm(engine.handle(text).action(ActionType.CONFIRM))

    private suspend fun customerNames() = c.customerRepository.observeAll().first().map { it.name }

    @Test
    fun customerWriteShowsAPreviewAndRunsOnlyOnConfirm() = test {
        val preview = engine.handle("ADD_CUSTOMER customer=Karim")
        assertTrue(preview.text().contains("Name: Karim"))
        engine.cancel(preview.action(ActionType.CANCEL))
        assertEquals(emptyList<String>(), customerNames())
        val done = confirmed("ADD_CUSTOMER customer=Karim")
        assertEquals(listOf("Karim"), customerNames())
        // The OPEN action points at customers/ followed by the new row's id, and single also
        // proves that exactly one customer exists after the cancel and the confirm.
        assertEquals("customers/${c.customerRepository.observeAll().first().single().id}", done.action(ActionType.OPEN))
    }

    @Test
    fun quotationIsMadeListedAndConvertedToAnOrder() = test {
        c.customerRepository.addCustomer("Rahim")
        assertTrue(confirmed("NEW_QUOTE customer=Rahim amount=1500 description=Curtain").text().contains("Quotation QTN-00001"))
        assertTrue(engine.handle("PENDING_QUOTES").text().contains("QTN-00001 · DRAFT"))
        assertTrue(confirmed("CONVERT_QUOTE docNumber=QTN-00001").text().contains("Order ORD-00001"))
        assertEquals("CONVERTED", c.quotationService.getQuotation(1)!!.quotation.status)
    }

    @Test
    fun paymentIsRecordedAgainstTheCustomersDue() = test {
        c.customerRepository.addCustomer("Rahim")
        confirmed("NEW_SALE customer=Rahim amount=1000")
        assertTrue(engine.handle("CUSTOMER_DUE customer=Rahim").text().contains("ORD-00001"))
        assertTrue(confirmed("RECEIVE_PAYMENT customer=Rahim amount=400").text().contains("Payment saved"))
        // A sale of 1000 less a payment of 400 leaves 600; dueMinor counts 100 minor units to the
        // unit, hence 60_000.
        assertEquals(60_000L, c.orderService.getOrder(1)!!.order.dueMinor)
        assertTrue(engine.handle("ALL_DUES").text().contains("Rahim · ORD-00001"))
    }

    @Test
    fun orderDueCarriesTheOrdersOwnCurrency() = test {
        c.customerRepository.addCustomer("Rahim")
        confirmed("NEW_SALE customer=Rahim amount=1000 currency=USD")
        val due = GetOrderDueTool(c.orderService).invoke(mapOf("orderId" to 1L)) as ToolResult.Success
        // Calls the tool directly to check its raw summary; the due is formatted in the order's
        // USD, with grouping and two decimals.
        assertEquals("due=USD 1,000.00", due.summary)
    }

    @Test
    fun deliveriesAreListedAndMarked() = test {
        c.customerRepository.addCustomer("Rahim")
        confirmed("NEW_SALE customer=Rahim amount=1000")
        // Schedules every remaining line of order 1 for today, so that LIST_DELIVERIES for today
        // finds DLV-00001.
        c.deliveryService.scheduleDelivery(1, today, "Road 1", c.deliveryService.remainingLines(1))
        assertTrue(engine.handle("LIST_DELIVERIES date=$today").text().contains("DLV-00001 · Rahim"))
        assertTrue(confirmed("MARK_DELIVERED docNumber=DLV-00001").text().contains("Delivery OUT_FOR_DELIVERY"))
        assertTrue(engine.handle("LIST_INSTALLATIONS").text().contains("No installations"))
    }

    @Test
    fun stockListsTheProducts() = test {
        c.productService.create("Glass", rateMinor = 1_000)
        assertTrue(engine.handle("STOCK").text().contains("Glass"))
    }

    @Test
    fun reminderBecomesAnOpenTask() = test {
        assertTrue(confirmed("CREATE_REMINDER title=Call date=$today").text().contains("Reminder saved: Call"))
        assertTrue(engine.handle("LIST_TASKS").text().contains("$today  Call"))
    }

    @Test
    fun summaryAndSalesReportReadTheDay() = test {
        c.customerRepository.addCustomer("Rahim")
        confirmed("NEW_SALE customer=Rahim amount=1000")
        assertTrue(engine.handle("TODAY_SUMMARY").text().contains("(1 orders)"))
        assertTrue(engine.handle("SALES_REPORT").text().contains("Orders / অর্ডার: 1"))
    }

    @Test
    fun sizeIsCalculatedWithItsSteps() = test {
        val reply = engine.handle("SIZE_CALC item=glass length=10 width=8 rate=120 basis=PER_SQFT")
        // Length 10 by width 8 gives 80 square feet under PER_SQFT. The reply text is passed as
        // the assertion message, so a failure shows what the engine said.
        assertTrue(reply.text(), reply.text().contains("Breakdown") && reply.text().contains("80"))
        assertEquals("#k:QUOTE", reply.action(ActionType.SEND))
    }
}
