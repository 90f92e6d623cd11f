package com.renvato.angu.ui

import android.os.Looper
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
import org.robolectric.Shadows.shadowOf

/** The in-memory database's services, as the app wires them, and a wait for view-model work. */
abstract class OpsTest : DataTest() {
    val customers get() = CustomerRepository(db.customerDao(), db.auditLogDao())
    val quotations get() = QuotationRepository(db)
    val orders get() = OrderService(OrderRepository(db), quotations)
    val deliveries get() = DeliveryService(DeliveryRepository(db), OrderRepository(db))
    val installations get() = InstallationService(InstallationRepository(db), OrderRepository(db))
    val payments get() = PaymentService(OrderRepository(db))

    /** Runs the main looper until [read] gives a value that passes [ok] (view models work on Main). */
    fun <T> await(read: () -> T, ok: (T) -> Boolean): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val v = read()
            if (ok(v)) return v
            Thread.sleep(10)
        }
        error("Timed out; last value ${read()}")
    }
}
