package com.renvato.angu.domain.calc

/** The unit a length was typed in; [label] is shown after numbers and compared with the basis unit. */
enum class LengthUnit(val label: String) {
    FT("ft"),
    INCH("in"),
    M("m"),
    CM("cm"),
    MM("mm"),
}
