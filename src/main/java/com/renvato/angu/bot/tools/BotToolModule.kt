/*
 * Builds the chatbot's tool set from domain services and returns it as a ToolRegistry paired with
 * the ApprovalGate those tools share. createRegistry makes one gate, passes it to every tool
 * constructor that stages a write, and adds a base list of read and write tools. agentTools then
 * adds a second batch, but only when every optional service is supplied. The caller must confirm
 * or cancel staged actions through the returned gate. Its pending entries live in that instance's
 * own map, so a different ApprovalGate would not know their ids.
 */
package com.renvato.angu.bot.tools

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.BotTool
import com.renvato.angu.bot.tools.framework.ToolRegistry
import com.renvato.angu.bot.tools.impl.AddCustomerTool
import com.renvato.angu.bot.tools.impl.AddPaymentTool
import com.renvato.angu.bot.tools.impl.CalculateSizeTool
import com.renvato.angu.bot.tools.impl.CompleteInstallationTool
import com.renvato.angu.bot.tools.impl.ConvertQuotationToOrderTool
import com.renvato.angu.bot.tools.impl.ConvertQuoteOneTapTool
import com.renvato.angu.bot.tools.impl.CreateQuickOrderTool
import com.renvato.angu.bot.tools.impl.CreateQuickQuoteTool
import com.renvato.angu.bot.tools.impl.CreateTaskTool
import com.renvato.angu.bot.tools.impl.DraftQuotationTool
import com.renvato.angu.bot.tools.impl.FindCustomerTool
import com.renvato.angu.bot.tools.impl.FindProductTool
import com.renvato.angu.bot.tools.impl.GetCustomerDueTool
import com.renvato.angu.bot.tools.impl.GetDailySummaryTool
import com.renvato.angu.bot.tools.impl.GetDaySalesTool
import com.renvato.angu.bot.tools.impl.GetDeliveryTool
import com.renvato.angu.bot.tools.impl.GetOrderDueTool
import com.renvato.angu.bot.tools.impl.GetOrderFulfilmentTool
import com.renvato.angu.bot.tools.impl.GetOrderTool
import com.renvato.angu.bot.tools.impl.GetQuotationTool
import com.renvato.angu.bot.tools.impl.GetStockByProductTool
import com.renvato.angu.bot.tools.impl.ListDeliveriesTool
import com.renvato.angu.bot.tools.impl.ListInstallationsTool
import com.renvato.angu.bot.tools.impl.ListOrdersTool
import com.renvato.angu.bot.tools.impl.ListOutstandingDuesTool
import com.renvato.angu.bot.tools.impl.ListQuotationsTool
import com.renvato.angu.bot.tools.impl.ListStaffTool
import com.renvato.angu.bot.tools.impl.ListStockTool
import com.renvato.angu.bot.tools.impl.ListTasksTool
import com.renvato.angu.bot.tools.impl.RecordCustomerPaymentTool
import com.renvato.angu.bot.tools.impl.RescheduleDeliveryTool
import com.renvato.angu.bot.tools.impl.ScheduleDeliveryTool
import com.renvato.angu.bot.tools.impl.ScheduleInstallationTool
import com.renvato.angu.bot.tools.impl.ScheduleRemainingDeliveryTool
import com.renvato.angu.bot.tools.impl.UpdateDeliveryStatusTool
import com.renvato.angu.bot.tools.impl.UpdateOrderStatusTool
import com.renvato.angu.bot.tools.impl.UpdateTaskStatusTool
import com.renvato.angu.domain.service.AuditPort
import com.renvato.angu.domain.service.CustomerService
import com.renvato.angu.domain.service.DeliveryService
import com.renvato.angu.domain.service.InstallationService
import com.renvato.angu.domain.service.OrderService
import com.renvato.angu.domain.service.PaymentService
import com.renvato.angu.domain.service.ProductService
import com.renvato.angu.domain.service.QuickDocumentService
import com.renvato.angu.domain.service.QuotationService
import com.renvato.angu.domain.service.ReminderService
import com.renvato.angu.domain.service.ReportsService
import com.renvato.angu.domain.service.StaffService
import com.renvato.angu.domain.service.StockService

/**
 * Constructs the tool registry for the chatbot from the existing domain services.
 */
object BotToolModule {

    /**
     * Create a ToolRegistry with all tools wired to their domain services.
     * Returns both the registry and the ApprovalGate so the caller can manage
     * pending actions (confirm or cancel).
     */
    fun createRegistry(
        quotationService: QuotationService,
        orderService: OrderService,
        deliveryService: DeliveryService,
        installationService: InstallationService,
        paymentService: PaymentService,
        stockService: StockService,
        auditPort: AuditPort,
        // Optional — the agent tools are added only when all of these are given.
        customerService: CustomerService? = null,
        reminderService: ReminderService? = null,
        reportsService: ReportsService? = null,
        staffService: StaffService? = null,
        quickDocumentService: QuickDocumentService? = null,
        productService: ProductService? = null,
    ): Pair<ToolRegistry, ApprovalGate> {
        // One gate is shared by all tools that stage writes, and by the registry's caller, so an
        // id issued by any tool's submitHighRisk can be approved, cancelled or peeked through the
        // returned gate. The gate's preview and execute audit entries go to the same auditPort the
        // registry gets.
        val gate = ApprovalGate(auditPort)

        // There are always 20 base tools, listed before any agent tools. Tools that take the gate
        // stage their writes in it, and the others take only their service.
        val tools = listOf(
            GetQuotationTool(quotationService),
            ListQuotationsTool(quotationService),
            GetOrderTool(orderService),
            ListOrdersTool(orderService),
            GetOrderDueTool(orderService),
            DraftQuotationTool(quotationService, gate),
            ConvertQuotationToOrderTool(orderService, gate),
            UpdateOrderStatusTool(orderService, gate),
            ListDeliveriesTool(deliveryService),
            GetDeliveryTool(deliveryService),
            ListInstallationsTool(installationService),
            GetOrderFulfilmentTool(deliveryService),
            ScheduleDeliveryTool(deliveryService, gate),
            UpdateDeliveryStatusTool(deliveryService, gate),
            RescheduleDeliveryTool(deliveryService, gate),
            ScheduleInstallationTool(installationService, gate),
            CompleteInstallationTool(installationService, gate),
            AddPaymentTool(paymentService, gate),
            GetStockByProductTool(stockService),
            ListStockTool(stockService),
        ) + agentTools(
            gate = gate,
            deliveryService = deliveryService,
            paymentService = paymentService,
            customers = customerService,
            reminders = reminderService,
            reports = reportsService,
            staff = staffService,
            quick = quickDocumentService,
            products = productService,
        )

        // The registry and the gate are returned as a Pair, so a caller can destructure them. Both
        // must be kept, because only this gate instance can resolve pending actions created by the
        // registry's tools.
        return ToolRegistry(tools, auditPort) to gate
    }

    /**
     * This reuses the required deliveryService and paymentService alongside the optional services.
     * CalculateSizeTool needs no service, yet it is still included or left out together with the
     * rest of the batch.
     */
    private fun agentTools(
        gate: ApprovalGate,
        deliveryService: DeliveryService,
        paymentService: PaymentService,
        customers: CustomerService?,
        reminders: ReminderService?,
        reports: ReportsService?,
        staff: StaffService?,
        quick: QuickDocumentService?,
        products: ProductService?,
    ): List<BotTool> {
        // This is all-or-nothing: if any one of the six optional services is null, none of the 17
        // agent tools are added, not even those that would not use it. For example, if all are
        // given except productService, the registry gets 20 tools, not 36.
        if (customers == null || reminders == null || reports == null ||
            staff == null || quick == null || products == null) return emptyList()
        // Once every optional service is present, this yields 17 tools, so the registry holds 37
        // in total. The customer, reminder, quick-document, staff and payment services are shared
        // across several tools here.
        return listOf(
            FindCustomerTool(customers),
            GetCustomerDueTool(customers, reminders),
            ListOutstandingDuesTool(reminders),
            GetDailySummaryTool(reminders),
            GetDaySalesTool(reports),
            ListTasksTool(staff),
            ListStaffTool(staff),
            CalculateSizeTool(),
            AddCustomerTool(customers, gate),
            CreateQuickQuoteTool(quick, customers, gate),
            CreateQuickOrderTool(quick, customers, gate),
            ConvertQuoteOneTapTool(quick, gate),
            RecordCustomerPaymentTool(paymentService, reminders, gate),
            ScheduleRemainingDeliveryTool(deliveryService, gate),
            CreateTaskTool(staff, gate),
            UpdateTaskStatusTool(staff, gate),
            FindProductTool(products),
        )
    }
}
