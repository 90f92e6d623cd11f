/*
 * All intents a brain can return; UNKNOWN marks unrecognised text and makes CompositeBrain fall
 * back to its offline brain.
 */
package com.renvato.angu.bot.agent

enum class IntentType {
    HELP, TODAY_SUMMARY, SALES_REPORT, LIST_DELIVERIES, LIST_INSTALLATIONS,
    CUSTOMER_DUE, ALL_DUES, PENDING_QUOTES, STOCK, LIST_TASKS,
    ADD_DUE, RECEIVE_PAYMENT, NEW_QUOTE, NEW_SALE, SIZE_CALC, INVOICE,
    SCHEDULE_DELIVERY, CREATE_REMINDER, MARK_DELIVERED, ADD_CUSTOMER, CONVERT_QUOTE,
    UNKNOWN
}
