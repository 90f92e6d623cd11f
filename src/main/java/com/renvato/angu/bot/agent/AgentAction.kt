/*
 * One tappable action: the visible label, its action kind and payload string.
 */
package com.renvato.angu.bot.agent

data class AgentAction(val label: String, val type: ActionType, val payload: String)
