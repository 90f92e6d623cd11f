/*
 * Names the two document kinds: quote and order.
 */
package com.renvato.angu.bot.agent

enum class DocKind { QUOTE, ORDER }
