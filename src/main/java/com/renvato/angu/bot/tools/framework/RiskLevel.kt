package com.renvato.angu.bot.tools.framework

/** Risk level determines whether a tool requires explicit user confirmation. */
enum class RiskLevel {
    /** No confirmation required. */
    LOW,

    /** Requires confirmation. */
    HIGH,
}
