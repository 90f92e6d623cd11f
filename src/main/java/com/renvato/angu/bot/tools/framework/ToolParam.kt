package com.renvato.angu.bot.tools.framework

/** A single parameter definition for a tool. */
data class ToolParam(
    val name: String,
    val type: String,
    val required: Boolean = true,
    val description: String = "",
)
