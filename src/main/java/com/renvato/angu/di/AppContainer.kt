package com.renvato.angu.di

import android.content.Context
import com.renvato.angu.BuildConfig
import com.renvato.angu.bot.agent.AgentEngine
import com.renvato.angu.bot.agent.CompositeBrain
import com.renvato.angu.bot.agent.RemoteAnguAiBrain
import com.renvato.angu.bot.tools.BotToolModule
import com.renvato.angu.cloud.AuthStore
import com.renvato.angu.cloud.BackupService
import com.renvato.angu.cloud.CloudSyncManager
import com.renvato.angu.cloud.SupabaseClient
import com.renvato.angu.data.local.AnguDatabase
import com.renvato.angu.data.prefs.AppSettingsStore
import com.renvato.angu.data.prefs.BusinessProfileStore
import com.renvato.angu.data.repository.AuditRepository
import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.data.repository.DeliveryRepository
import com.renvato.angu.data.repository.FormulaRepository
import com.renvato.angu.data.repository.InstallationRepository
import com.renvato.angu.data.repository.MeasurementRepository
import com.renvato.angu.data.repository.OrderRepository
import com.renvato.angu.data.repository.ProductRepository
import com.renvato.angu.data.repository.QuotationRepository
import com.renvato.angu.data.repository.StaffRepository
import com.renvato.angu.data.repository.StockRepository
import com.renvato.angu.data.repository.SupplierRepository
import com.renvato.angu.domain.service.CustomerService
import com.renvato.angu.domain.service.DashboardService
import com.renvato.angu.domain.service.DeliveryService
import com.renvato.angu.domain.service.FormulaService
import com.renvato.angu.domain.service.InstallationService
import com.renvato.angu.domain.service.MeasurementService
import com.renvato.angu.domain.service.OrderService
import com.renvato.angu.domain.service.PaymentService
import com.renvato.angu.domain.service.ProductService
import com.renvato.angu.domain.service.QuickDocumentService
import com.renvato.angu.domain.service.QuotationService
import com.renvato.angu.domain.service.ReminderService
import com.renvato.angu.domain.service.ReportsService
import com.renvato.angu.domain.service.StaffService
import com.renvato.angu.domain.service.StockService
import com.renvato.angu.ui.customers.CustomerStatement

/** Builds the app's database, stores, repositories and services once; AnguApplication holds it. */
class AppContainer(context: Context) {
    private val app = context.applicationContext
    private val db = AnguDatabase.build(app)

    val appSettingsStore = AppSettingsStore(app)
    val businessProfileStore = BusinessProfileStore(app)
    private val auditRepository = AuditRepository(db.auditLogDao())

    val customerRepository = CustomerRepository(db.customerDao(), db.auditLogDao())
    private val productRepository = ProductRepository(db.productDao(), db.auditLogDao())
    val supplierRepository = SupplierRepository(db.supplierDao(), db.auditLogDao())
    val formulaRepository = FormulaRepository(db)
    val quotationRepository = QuotationRepository(db)
    private val orderRepository = OrderRepository(db)
    private val deliveryRepository = DeliveryRepository(db)
    private val installationRepository = InstallationRepository(db)
    val measurementRepository = MeasurementRepository(db)
    private val staffRepository = StaffRepository(db)
    private val stockRepository = StockRepository(db)

    private val customerService = CustomerService(customerRepository)
    val quotationService = QuotationService(quotationRepository)
    val orderService = OrderService(orderRepository, quotationRepository)
    val deliveryService = DeliveryService(deliveryRepository, orderRepository)
    val installationService = InstallationService(installationRepository, orderRepository)
    val paymentService = PaymentService(orderRepository)
    val stockService = StockService(stockRepository, productRepository)
    val productService = ProductService(productRepository, formulaRepository)
    val formulaService = FormulaService(formulaRepository)
    val measurementService = MeasurementService(measurementRepository, productRepository, formulaRepository)
    val staffService = StaffService(staffRepository)
    val reportsService = ReportsService(orderRepository, db.paymentDao())
    val dashboardService = DashboardService(measurementRepository, orderRepository, deliveryRepository)
    val reminderService = ReminderService(
        deliveryService, installationService, orderService, customerService, staffService, reportsService,
    )
    val quickDocumentService = QuickDocumentService(quotationService, orderService)

    // The assistant: every tool, and a brain chosen from the settings at each message (the AI server
    // when an https one is switched on, with the offline rules behind it).
    val agentEngine = BotToolModule.createRegistry(
        quotationService, orderService, deliveryService, installationService, paymentService, stockService,
        auditRepository, customerService, reminderService, reportsService, staffService, quickDocumentService, productService,
    ).let { (registry, gate) ->
        AgentEngine(registry, gate, brainProvider = {
            val st = appSettingsStore.load()
            CompositeBrain(if (st.aiServerEnabled && st.aiServerUrl.startsWith("https://")) RemoteAnguAiBrain(st.aiServerUrl) else null)
        })
    }

    val backupService = BackupService(db, businessProfileStore)
    val cloudSync = CloudSyncManager(
        client = SupabaseClient(BuildConfig.CLOUD_URL, BuildConfig.CLOUD_KEY),
        authStore = AuthStore(app),
        backup = backupService,
        settings = appSettingsStore,
        appVersion = BuildConfig.VERSION_NAME,
    )

    /** Shares a customer's statement (orders, payments, outstanding due) through the share sheet. */
    suspend fun shareCustomerStatement(customerId: Long) =
        CustomerStatement.share(app, CustomerStatement.text(this, customerId))
}
