package com.renvato.angu.domain.model

/**
 * Base-app subscription tiers.
 */
enum class SubscriptionPlan {
    /**
     * Tiers are compared by declaration order, so reordering changes compareTo results.
     */
    FREE,

    STANDARD,

    PRO,
}
