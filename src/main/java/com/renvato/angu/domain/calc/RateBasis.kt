package com.renvato.angu.domain.calc

/** What a rate is charged per; [label] is the unit text after a rate or quantity. */
enum class RateBasis(val label: String) {
    PER_SQFT("sq ft"),
    PER_SQM("sq m"),
    PER_RFT("rft"),
    PER_RM("rm"),
    PER_PIECE("pc"),
}
