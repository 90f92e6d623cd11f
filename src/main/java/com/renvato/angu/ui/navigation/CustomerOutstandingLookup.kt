package com.renvato.angu.ui.navigation

import com.renvato.angu.di.AppContainer

// Outstanding balance of a customer, in minor units.
suspend fun customerOutstandingLookup(container: AppContainer, cid: Long) =
    container.paymentService.customerOutstandingMinor(cid)
