package com.renvato.angu.domain.service

import com.renvato.angu.domain.model.MoneyFormat
import java.time.LocalDate

/**
 * A daily briefing of what needs attention: today's and tomorrow's
 * deliveries, today's and tomorrow's installations, dues and tasks due,
 * plus today's and yesterday's day reports.
 */
data class ReminderDigest(
    val date: LocalDate,
    /** Orders with delivery scheduled for today. */
    val deliveriesToday: List<ScheduleRow>,
    /** Orders with delivery scheduled for tomorrow. */
    val deliveriesTomorrow: List<ScheduleRow>,
    /** Orders with installation scheduled for today. */
    val installationsToday: List<ScheduleRow>,
    /** Orders with installation scheduled for tomorrow. */
    val installationsTomorrow: List<ScheduleRow>,
    val dues: List<DueRow>,
    /** Outstanding totals per currency, for the summary line. */
    val dueTotals: Map<String, Long>,
    val tasksDue: List<String>,
    /** Today's report. */
    val today: DayReport,
    /** Yesterday's report. */
    val yesterday: DayReport,
) {
    /**
     * The day reports are ignored here, so a digest holding only today's and yesterday's reports
     * still counts as empty.
     */
    val isEmpty: Boolean
        get() = deliveriesTomorrow.isEmpty() &&
            deliveriesToday.isEmpty() &&
            installationsTomorrow.isEmpty() &&
            installationsToday.isEmpty() &&
            dues.isEmpty() &&
            tasksDue.isEmpty()

    /**
     * With no dues, this shows one formatted zero instead of an empty string. Otherwise each
     * currency is kept separate and joined with " + ", in map order.
     */
    fun dueTotalsText(): String = MoneyFormat.formatTotals(dueTotals)

    /**
     * Only today's deliveries and installations are counted here; tomorrow's are left out.
     */
    fun summaryLine(): String =
        "Today/আজ: ${deliveriesToday.size} delivery · ${installationsToday.size} install · " +
            "${dues.size} due (${dueTotalsText()}) · ${tasksDue.size} task"
}
