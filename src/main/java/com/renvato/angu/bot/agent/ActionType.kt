/*
 * Lists the four kinds of tappable action attached to agent messages.
 */
package com.renvato.angu.bot.agent

enum class ActionType { SEND, CONFIRM, CANCEL, OPEN }
