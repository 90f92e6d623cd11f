package com.renvato.angu.ui

import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import com.renvato.angu.data.DataTest
import com.renvato.angu.data.repository.CustomerRepository
import com.renvato.angu.data.repository.DeliveryRepository
import com.renvato.angu.data.repository.InstallationRepository
import com.renvato.angu.data.repository.OrderRepository
import com.renvato.angu.data.repository.QuotationRepository
import com.renvato.angu.domain.service.DeliveryService
import com.renvato.angu.domain.service.InstallationService
import com.renvato.angu.domain.service.OrderService
import com.renvato.angu.domain.service.PaymentService
import kotlinx.coroutines.delay
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** The in-memory database's services, as the app wires them, and a wait for view-model work. */
abstract class OpsTest : DataTest() {
    val customers get() = CustomerRepository(db.customerDao(), db.auditLogDao())
    val quotations get() = QuotationRepository(db)
    val orders get() = OrderService(OrderRepository(db), quotations)
    val deliveries get() = DeliveryService(DeliveryRepository(db), OrderRepository(db))
    val installations get() = InstallationService(InstallationRepository(db), OrderRepository(db))
    val payments get() = PaymentService(OrderRepository(db))

    /** Runs the main looper and this test's coroutine loop until [read] gives a value that passes [ok]. */
    suspend fun <T> await(read: () -> T, ok: (T) -> Boolean): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val v = read()
            if (ok(v)) return v
            delay(10)
        }
        error("Timed out; last value ${read()}")
    }

    /** The app's manifest has no ComponentActivity to host a screen: registers one around a compose [rule]. */
    fun hosted(rule: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName })
    }).around(rule)
}
