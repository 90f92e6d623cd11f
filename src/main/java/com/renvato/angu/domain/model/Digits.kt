package com.renvato.angu.domain.model

object Digits {
    /** Converts Bengali (U+09E6..U+09EF), Arabic-Indic (U+0660..U+0669) and Eastern
     *  Arabic-Indic (U+06F0..U+06F9) digits to ASCII 0-9, and common multiplication
     *  glyphs (× ✕ ✖) to lowercase 'x' for safe regex matching. Leaves everything else
     *  untouched — safe to call on any user-supplied text before regex matching. */
    fun toAscii(raw: String): String {
        // Every input char maps to exactly one output char, so indices in the result line up with
        // the input.
        val sb = StringBuilder(raw.length)
        // All mapped characters are single UTF-16 units, so surrogate pairs pass through
        // unchanged.
        for (ch in raw) {
            sb.append(
                when (ch) {
                    in '\u09E6'..'\u09EF' -> ('0' + (ch - '\u09E6'))
                    in '\u0660'..'\u0669' -> ('0' + (ch - '\u0660'))
                    in '\u06F0'..'\u06F9' -> ('0' + (ch - '\u06F0'))
                    '\u00D7', '\u2715', '\u2716' -> 'x'   // × ✕ ✖ -> lowercase x
                    '\u066B' -> '.'          // Arabic decimal separator -> ASCII .
                    else -> ch
                }
            )
        }
        return sb.toString()
    }
}
