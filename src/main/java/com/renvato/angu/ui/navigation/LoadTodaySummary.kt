/*
 * Produces a pair of summary text lines and a backup-empty flag. It reads today's reminder digest,
 * asks whether the local backup is empty, and then formats the digest's counts and currency totals
 * into lines. Cancellation is rethrown so the produced value stays as it was. Any other failure
 * yields one warning line holding the exception message, paired with false.
 */
package com.renvato.angu.ui.navigation

import androidx.compose.runtime.ProduceStateScope
import com.renvato.angu.di.AppContainer
import com.renvato.angu.domain.model.MoneyFormat
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException

/** Fills the today summary lines and whether local data is empty; on failure, shows the error message. */
internal suspend fun ProduceStateScope<Pair<List<String>, Boolean>>.loadTodaySummary(container: AppContainer) {
    // The pair is assigned once, after every line is built, so a failure partway through never
    // leaves a partial list in the state.
    value = try {
        val r = container.reminderService.digest(LocalDate.now())
        val backupEmpty = isLocalBackupEmpty(container)
        val sales = MoneyFormat.formatTotals(r.today.salesByCurrency)
        buildList {
            add("\uD83E\uDDFE \u0986\u099C\u0995\u09C7\u09B0 \u09AC\u09BF\u0995\u09CD\u09B0\u09BF / Sales today: ${r.today.orderCount} \u00B7 $sales")
            add("\uD83D\uDCB5 \u0986\u099C \u099C\u09AE\u09BE / Collected today: ${MoneyFormat.formatTotals(r.today.collectedByCurrency)}")
            add("\uD83D\uDE9A \u09A1\u09C7\u09B2\u09BF\u09AD\u09BE\u09B0\u09BF \u0986\u099C / Deliveries today: ${r.deliveriesToday.size} \u00B7 \u0995\u09BE\u09B2 / tomorrow: ${r.deliveriesTomorrow.size}")
            add("\uD83D\uDD27 \u09AB\u09BF\u099F\u09BF\u0982 \u0986\u099C / Installations today: ${r.installationsToday.size}")
            add("\uD83D\uDCB0 \u09AE\u09CB\u099F \u09AC\u09BE\u0995\u09BF / Total due: ${r.dueTotalsText()} (${r.dues.size})")
            // Only this line is optional, so the list holds five lines, or six when tasks are due.
            if (r.tasksDue.isNotEmpty()) add("\uD83D\uDCCB \u0995\u09BE\u099C \u09AC\u09BE\u0995\u09BF / Tasks due: ${r.tasksDue.size}")
        } to backupEmpty
    } catch (e: CancellationException) {
        // A cancelled load (the tick changed or home left) writes nothing.
        throw e
    } catch (e: Throwable) {
        listOf("\u26A0\uFE0F ${e.message}") to false
    }
}
