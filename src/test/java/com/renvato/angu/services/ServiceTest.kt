package com.renvato.angu.services

import android.app.Application
import androidx.work.impl.WorkManagerImpl
import com.renvato.angu.AnguApplication
import com.renvato.angu.data.local.entity.OrderEntity
import com.renvato.angu.di.AppContainer
import com.renvato.angu.domain.service.QuotationLineDraft
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app's container as AnguApplication builds it, on a fresh database per test. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class ServiceTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var c: AppContainer

    @Before
    fun start() {
        c = (app as? AnguApplication)?.container ?: AppContainer(app)
    }

    fun test(block: suspend () -> Unit) = runBlocking { block() }

    suspend fun customer(name: String = "Rahim"): Long = c.customerRepository.addCustomer(name, nowEpochMs = 1_000)

    fun line(quantity: String, rateMinor: Long = 1_000) = QuotationLineDraft(description = "Blind $quantity", quantity = quantity, rateMinor = rateMinor)

    /** An order through the quick Quote→Order path, one line per quantity at 1000 each. */
    suspend fun order(vararg quantities: String, advanceMinor: Long = 0, customerId: Long? = null): OrderEntity =
        c.quickDocumentService.createOrder(customerId ?: customer(), quantities.map { line(it) }, "AED", advanceMinor = advanceMinor)
}

/**
 * WorkManager is one per process and stays tied to the Application it first saw, but Robolectric gives each test a new
 * one: forget it, so the next app start (AnguApplication.onCreate) sets it up again, as on a fresh device.
 */
fun forgetWorkManager() {
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").run { isAccessible = true; set(null, null) }
}
