/*
 * Declares a fixed set of ten named constants with no behaviour of their own.
 */
package com.renvato.angu.bot.agent

enum class Slot { CUSTOMER, AMOUNT, RATE, DATE, ADDRESS, TITLE, DOC_KIND, ITEM, ORDER_CHOICE, CUSTOMER_CHOICE }
