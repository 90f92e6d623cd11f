package com.renvato.angu

import android.app.Application
import androidx.work.Configuration
import com.renvato.angu.cloud.CloudSyncWorker
import com.renvato.angu.di.AppContainer
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.reminders.ReminderNotifier
import com.renvato.angu.reminders.ReminderScheduler

class AnguApplication : Application(), Configuration.Provider {
    // WorkManager initialises itself on first use from this (the workers use the default factory).
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Built first, because the currency and reminder setup below read its stores.
        container = AppContainer(this)
        // Apply the business currency globally when one is configured.
        container.businessProfileStore.load().currencyCode
            .takeIf { it.isNotBlank() }?.let { MoneyFormat.setBaseCurrency(it) }
        // Reminders/alerts: register the notification channel, then arm alarms from
        // the saved settings.
        runCatching {
            // The channel is registered before alarms are armed. runCatching catches any exception
            // here, so it never stops app start-up.
            ReminderNotifier.ensureChannel(this)
            ReminderScheduler.apply(this, container.appSettingsStore.load())

            // Cloud background sync — only armed once the owner is signed in.
            if (container.cloudSync.session() != null) CloudSyncWorker.schedule(this)
        }
    }
}
