/*
 * Classifies one free-text chat message into an intent type and pulls structured fields out of it,
 * using only keyword sets and regexes. `parse` normalizes the text and splits it into tokens. It
 * fills a base result with best-effort fields (date, time, currency, document number, discount,
 * paid amount), then tries recognizers in a fixed order: help, size calculation, document-number
 * workflows, then the keyword groups, and finally UNKNOWN. The first branch that matches returns,
 * so moving a branch changes which intent wins when a message hits several keyword sets.
 * `parseAmount` and `parseName` first blank out the regex matches for structured pieces, so
 * dimensions, document numbers or dates are not taken as money or names. `STOP` is the union of
 * every keyword set, which keeps keywords out of names and item labels.
 */
package com.renvato.angu.bot.agent

import com.renvato.angu.domain.calc.LengthUnit
import com.renvato.angu.domain.calc.RateBasis
import com.renvato.angu.domain.model.CurrencyCatalog
import com.renvato.angu.domain.model.Digits
import java.math.BigDecimal
import java.time.LocalDate

/**
 * IntentParser — turns a natural-language line in English / Banglish / Bengali-script
 * into a [ParsedIntent]. Pure Kotlin, fully offline, no NLP library.
 *
 * Design: a handful of small keyword recognizers composed in priority order, plus
 * regexes for the structured pieces (size, document number, currency, dates, numbers).
 */
object IntentParser {

    // ── keyword sets ────────────────────────────────────────────────────────────
    // Matched against lowercase tokens (see [hasAny]).
    private val TODAY = setOf("", "", "", "", "", "", "", "", "", "", "", "")
    /**
     * Each set here feeds both `hasAny` and `STOP`, so adding a word to any set also stops that
     * word from appearing in parsed names and items.
     */
    private val TOMORROW = setOf("", "", "", "", "", "", "", "", "", "")
    private val YESTERDAY = setOf("gotokal", "gatokal", "yesterday", "", "")
    /**
     * The `wantsNew` flag built from this set turns a listing or report request into a create
     * request in the quote, customer and sales branches.
     */
    private val NEW = setOf("notun", "natun", "new", "", "create", "banao", "banan", "make", "add", "koro")
    private val QUESTION = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "")
    private val SALES = setOf("", "", "", "", "", "", "", "", "", "")
    private val DUE = setOf("", "", "", "", "", "", "", "", "", "", "", "")
    /**
     * A PAY word leads to RECEIVE_PAYMENT only when no DUE word is present; otherwise the
     * due-ledger branch handles the message.
     */
    private val PAY = setOf("dilo", "dise", "diyeche", "diyechhe", "paid", "pay", "payment",
        "joma", "jama", "", "", "", "", "received", "pelam", "peyechi", "", "collect", "collected", "nilam")
    private val QUOTE = setOf("quote", "quotation", "qoute", "kotation", "",
        "estimate", "estimation", "", "")
    private val DELIVERY = setOf("delivery", "deliveri", "deliver", "deliveries", "", "")
    private val INSTALL = setOf("install", "installation", "installations", "fitting", "lagano", "", "", "")
    private val INVOICE = setOf("invoice", "bill", "", "", "receipt", "rashid", "")
    private val REMIND = setOf("remind", "reminder", "mone", "", "task", "",
        "", "", "alarm")
    private val STOCK = setOf("", "", "", "")
    private val SUMMARY = setOf("summary", "report", "sarangsho", "", "hisab", "hishab", "", "overview")
    private val HELP = setOf("help", "", "commands", "?")
    private val CUSTOMER = setOf("customer", "kastomar", "", "client", "khoddar", "")
    private val ORDER = setOf("", "", "", "", "")
    private val DONE = setOf("delivered", "done", "hoyeche", "hoye", "geche", "complete", "completed", "", "")
    private val SCHEDULE = setOf("schedule", "set", "", "debo", "dibo", "pathao", "pathabo",
        "", "", "", "korbo", "fix")

    // ── regexes ─────────────────────────────────────────────────────────────────
    // A dimension: groups 1/2 = first number/unit, groups 3/4 = second number/unit.
    private const val NUM = ""
    /**
     * The unit group is optional, so when no unit is typed the capture is empty and `unitOf`
     * returns null for it.
     */
    private const val UNIT =
        "(ft|feet|foot|fit|fut|'|inch|inches|in|\"|m|meter|metre|meters|mtr|cm|mm|ফুট|ইঞ্চি|মিটার|সেমি)?"
    private val DIM = Regex(
        NUM + "" + UNIT + "" + NUM + "" + UNIT,
        RegexOption.IGNORE_CASE
    )
    /**
     * Group 2 is the running-unit token, which `parseSize` uses to choose between per-running-foot
     * and per-running-metre pricing.
     */
    private val RUNNING = Regex(
        NUM + "\\s*(rft|r\\.?ft|running\\s*(?:ft|feet|foot)|rm|running\\s*(?:m|meter|metre))\\b",
        RegexOption.IGNORE_CASE
    )
    private val PIECES = Regex("" + NUM + "", RegexOption.IGNORE_CASE)
    /**
     * A fallback piece count, used only when no PIECES match lies outside the dimension figure.
     */
    private val QTY_WORD = Regex("(?:qty|quantity|pieces|pcs)\\s*[:=]?\\s*$NUM", RegexOption.IGNORE_CASE)
    private val RATE_KEY = Regex(
        "" + NUM, RegexOption.IGNORE_CASE
    )
    private val RATE_SLASH = Regex(NUM + "", RegexOption.IGNORE_CASE)
    /**
     * Matched against the lowercase text. It is also blanked out in `parseAmount` and `parseName`,
     * so the discount figure is never read as the main amount.
     */
    private val DISCOUNT = Regex("(?:discount|disc|chhar|char|ছাড়|less|kom)\\s*[:=]?\\s*$NUM", RegexOption.IGNORE_CASE)
    private val PAID_NOW = Regex("(?:advance|adv|paid|joma|জমা|nogod|cash)\\s*[:=]?\\s*$NUM", RegexOption.IGNORE_CASE)
    private val DOC_NO = Regex("", RegexOption.IGNORE_CASE)
    private val ISO_DATE = Regex("")
    private val DMY = Regex("")
    private val TIME = Regex("", RegexOption.IGNORE_CASE)
    /**
     * Symbols are tried before word tokens in `parseCurrency`, so a symbol anywhere in the text
     * beats a currency code or name.
     */
    private val CURRENCY_TOKEN = Regex("(৳|\\$|€|£|¥|₹|₱|₦|₺)")
    private val AMOUNT = Regex("")

    // ── entry point ─────────────────────────────────────────────────────────────
    fun parse(text: String, today: LocalDate = LocalDate.now()): ParsedIntent {
        // Normalization runs first so that Bengali digits become ASCII before any regex capture is
        // passed to `toBigDecimal`.
        val t = normalize(text)
        val lower = t.lowercase()
        val toks = tokens(t)

        // A message with no tokens at all is treated as a request for help.
        if (toks.isEmpty()) return ParsedIntent(IntentType.HELP, raw = text)

        // ── extracted fields (always best-effort) ──
        val date = parseDate(t, today)
        val currency = parseCurrency(t)
        // The prefix is uppercased and the number is left-padded to five digits, so captures "ab"
        // and "42" give "AB-00042". Longer numbers are kept whole, because `padStart` never
        // truncates.
        val docNo = DOC_NO.find(t)?.let { "${it.groupValues[1].uppercase()}-${it.groupValues[2].padStart(5, '0')}" }
        val discount = DISCOUNT.find(lower)?.groupValues?.get(1)?.toBigDecimal()
        val paidNow = PAID_NOW.find(lower)?.groupValues?.get(1)?.toBigDecimal()
        // A local builder, so every branch returns the same extracted fields. Branches then add
        // their own fields with `copy`.
        fun base(type: IntentType) = ParsedIntent(
            type = type, currency = currency, date = date, time = parseTime(t),
            discountMajor = discount, paidMajor = paidNow, docNumber = docNo, raw = text
        )

        val isQuestion = hasAny(toks, QUESTION)
        val wantsNew = hasAny(toks, NEW)

        // HELP
        if (toks.size == 1 && toks[0] in HELP) return base(IntentType.HELP)
        if (lower.contains("ki korte paro") || lower.contains("what can you")) return base(IntentType.HELP)

        // Size calculator (takes priority over everything below).
        parseSize(t)?.let { sz ->
            val kind = when {
                hasAny(toks, QUOTE) -> DocKind.QUOTE
                // When the text has both a quote word and an order or sales word, the QUOTE check
                // runs first and wins.
                toks.any { it == "order" || it == "" } || hasAny(toks, SALES) -> DocKind.ORDER
                else -> null
            }
            // Only the single word after "for", "jonno" or "customer" is taken, and only Latin or
            // Bengali letters count.
            val name = Regex("(?i)\\b(?:for|jonno|customer)\\s+([A-Za-z\\u0980-\\u09FF]+)")
                .find(t)?.groupValues?.get(1)?.let { cleanName(it) }
            return base(IntentType.SIZE_CALC).copy(customerName = name, size = sz, docKind = kind)
        }

        // ── document workflow (document-numbered intents beat plain keywords) ──
        if (docNo != null) {
            if (docNo.startsWith("")) {
                // Under the same prefix, a done word is checked before a convert word, so a
                // message with both marks the document delivered.
                if (hasAny(toks, DONE)) return base(IntentType.MARK_DELIVERED)
                if (toks.any { it == "order" || it == "convert" || it == "" }) return base(IntentType.CONVERT_QUOTE)
            }
            if (docNo.startsWith("") && hasAny(toks, INVOICE)) return base(IntentType.INVOICE)
            if (docNo.startsWith("") && hasAny(toks, DELIVERY)) return base(IntentType.SCHEDULE_DELIVERY)
            if (docNo.startsWith("") && hasAny(toks, PAY)) {
                // `parseAmount` blanks out DOC_NO matches first, so the document's own number is
                // not read as the payment amount.
                return base(IntentType.RECEIVE_PAYMENT).copy(amountMajor = parseAmount(t))
            }
        }

        val amount = parseAmount(t)
        val name = parseName(t)

        // add customer
        if (hasAny(toks, CUSTOMER) && wantsNew) {
            return base(IntentType.ADD_CUSTOMER).copy(customerName = name)
        }

        // reminders / tasks
        if (hasAny(toks, REMIND)) {
            // Tasks are listed only for a question with no new word, no name and none of these
            // reminder verbs; anything else creates a reminder.
            if (isQuestion && !wantsNew && name == null &&
                toks.none { it == "mone" || it == "" || it == "remind" }
            ) {
                return base(IntentType.LIST_TASKS)
            }
            // The title is the text left after the regex removal. If that leaves nothing, the
            // whole normalized text is used.
            val rest = t.replace(Regex(""), "").trim()
            return base(IntentType.CREATE_REMINDER).copy(title = rest.ifBlank { t })
        }

        // invoice
        if (hasAny(toks, INVOICE)) {
            return base(IntentType.INVOICE).copy(customerName = name)
        }

        // receive payment
        if (hasAny(toks, PAY) && !hasAny(toks, DUE)) {
            return base(IntentType.RECEIVE_PAYMENT).copy(amountMajor = amount, customerName = name)
        }

        // due ledger
        if (hasAny(toks, DUE)) {
            // amount and name → add a due; name only → that customer's balance; else all dues.
            return when {
                amount != null && name != null && !isQuestion ->
                    base(IntentType.ADD_DUE).copy(customerName = name, amountMajor = amount)
                amount != null && name != null ->
                    base(IntentType.ADD_DUE).copy(customerName = name, amountMajor = amount)
                // Dues for a named customer are read from `parseName`, and without a name the
                // all-dues list is returned.
                name != null -> base(IntentType.CUSTOMER_DUE).copy(customerName = name)
                else -> base(IntentType.ALL_DUES)
            }
        }

        // quotes
        if (hasAny(toks, QUOTE)) {
            // With no new word, a listing token or a nameless question gives PENDING_QUOTES. For
            // example, "quote list" lists quotes, while "notun quote 5000" creates a quote with
            // amount 5000.
            if (!wantsNew && (toks.any { it == "pending" || it == "open" || it == "list" || it == "" || it == "all" } ||
                    (isQuestion && name == null))
            ) return base(IntentType.PENDING_QUOTES)
            return base(IntentType.NEW_QUOTE).copy(customerName = name, amountMajor = amount, description = descriptionOf(t))
        }

        // delivery
        if (hasAny(toks, DELIVERY)) {
            // A schedule word, or a name, outside a question schedules a delivery. Otherwise
            // deliveries are listed for the parsed date, or for today when no date was found.
            if (hasAny(toks, SCHEDULE) && !isQuestion) return base(IntentType.SCHEDULE_DELIVERY).copy(customerName = name)
            if (name != null && !isQuestion) return base(IntentType.SCHEDULE_DELIVERY).copy(customerName = name)
            return base(IntentType.LIST_DELIVERIES).copy(date = date ?: today)
        }

        // installation
        if (hasAny(toks, INSTALL)) {
            // Installation words only ever list installations; there is no create path here.
            return base(IntentType.LIST_INSTALLATIONS).copy(date = date ?: today)
        }

        // sales
        if (hasAny(toks, SALES) || toks.any { it == "order" || it == "" }) {
            // sale recording needs a "new" word or an amount; a question without an amount is a report
            if (wantsNew || amount != null) {
                // Even with a new word, a question that carries no amount is read as a report
                // request.
                if (isQuestion && amount == null) {
                    return base(IntentType.SALES_REPORT).copy(date = date ?: today)
                }
                return base(IntentType.NEW_SALE).copy(customerName = name, amountMajor = amount, description = descriptionOf(t))
            }
            return base(IntentType.SALES_REPORT).copy(date = date ?: today)
        }

        if (hasAny(toks, STOCK)) return base(IntentType.STOCK)

        if (hasAny(toks, SUMMARY)) return base(IntentType.TODAY_SUMMARY).copy(date = date ?: today)

        // bare date word → daily summary
        if (toks.size <= 2 && toks.any { it in TODAY }) return base(IntentType.TODAY_SUMMARY).copy(date = today)

        // The fallback still carries every field extracted into `base`.
        return base(IntentType.UNKNOWN)
    }

    // ── date / time ─────────────────────────────────────────────────────────────
    fun parseDate(t: String, today: LocalDate): LocalDate? {
        val toks = tokens(t)
        ISO_DATE.find(t)?.let {
            return runCatching {
                LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
            }.getOrNull()
        }
        // explicit relative words take priority over today
        if (toks.any { it in YESTERDAY }) return today.minusDays(1)
        if (toks.any { it == "porshu" || it == "poshu" || it == "" || it == "overmorrow" }) return today.plusDays(2)
        if (toks.any { it in TOMORROW }) return today.plusDays(1)
        if (toks.any { it in TODAY }) return today
        DMY.find(t)?.let {
            val day = it.groupValues[1].toInt()
            val month = it.groupValues[2].toInt()
            // A two-digit year is read as 2000 + y, so 25 becomes 2025. A missing year takes
            // `today.year`.
            val year = it.groupValues[3].takeIf { y -> y.isNotEmpty() }?.toInt()?.let { y -> if (y < 100) 2000 + y else y } ?: today.year
            // The `return` inside `runCatching` leaves `parseDate` on success. An impossible date
            // such as 31/02 throws, is swallowed here, and the method falls through to null.
            runCatching { return LocalDate.of(year, month, day) }
        }
        return null
    }

    /**
     * Minutes default to 00, and the hour is adjusted according to the captured suffix. After
     * that, an hour outside 0..23 or minutes outside 0..59 give null rather than an exception.
     */
    fun parseTime(t: String): String? {
        val m = TIME.find(t) ?: return null
        var h = m.groupValues[1].toInt()
        val min = m.groupValues[2].ifEmpty { "00" }.toInt()
        val ap = m.groupValues[3].lowercase()
        if (ap == "" && h < 12) h += 12
        if (ap == "" && h == 12) h = 0
        if (h !in 0..23 || min !in 0..59) return null
        return "".format(h, min)
    }

    // ── currency ────────────────────────────────────────────────────────────────
    fun parseCurrency(t: String): String? {
        CURRENCY_TOKEN.find(t)?.let { CurrencyCatalog.fromToken(it.value)?.let { c -> return c } }
        for (tok in tokens(t)) {
            CurrencyCatalog.fromToken(tok)?.let { c ->
                // a 3-letter token counts only when it is the code itself and on the allow-list
                if (tok.length != 3 || (tok.uppercase() == c && tok in setOf("", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", ""))
                ) return c
            }
        }
        return null
    }

    // ── size ────────────────────────────────────────────────────────────────────
    /**
     * Parses a dimension or running-length figure with an optional rate and piece count,
     * normalizing everything into a [ParsedSize] (LengthUnit + RateBasis).
     * Returns null when the text carries no size signal at all.
     */
    fun parseSize(t: String): ParsedSize? {
        // All match ranges below are indices into `lower`, so `substring` and the range
        // comparisons must use `lower`, not `t`.
        val lower = t.lowercase()
        val dim = DIM.find(lower)
        val running = RUNNING.find(lower)
        if (dim == null && running == null) return null

        var length: BigDecimal
        var width: BigDecimal? = null
        var lU = LengthUnit.FT
        var wU = LengthUnit.FT
        var basis = RateBasis.PER_SQFT

        if (dim != null) {
            length = dim.groupValues[1].toBigDecimal()
            width = dim.groupValues[3].toBigDecimal()
            val u1 = unitOf(dim.groupValues[2])
            val u2 = unitOf(dim.groupValues[4])
            // assign parsed units; if only one unit given, apply to both sides
            lU = u1 ?: u2 ?: unitAfter(lower, dim.range.last) ?: LengthUnit.FT
            wU = u2 ?: u1 ?: lU
            // a metric length unit means square meters; else square feet
            basis = if (lU == LengthUnit.M || lU == LengthUnit.CM || lU == LengthUnit.MM) RateBasis.PER_SQM else RateBasis.PER_SQFT
        } else {
            // The early return above guarantees that `running` is non-null whenever `dim` is null.
            val run2 = running!!
            length = run2.groupValues[1].toBigDecimal()
            val unitTok = run2.groupValues[2].lowercase()
            // The unit token decides between running-foot and running-metre pricing, and the
            // length unit is set to match that basis.
            basis = if (!unitTok.startsWith("") &&
                (!unitTok.contains("") || unitTok.contains("") || unitTok.contains("feet") || unitTok.contains("foot"))
            ) RateBasis.PER_RFT else RateBasis.PER_RM
            lU = if (basis == RateBasis.PER_RM) LengthUnit.M else LengthUnit.FT
            wU = lU
        }

        // Slash form first (only after the dimension), then the rate keyword,
        // else the first number after the size figure.
        var rate: BigDecimal? = null
        // A slash rate is accepted only when it starts after the dimension match, so the
        // dimension's own numbers cannot be read as the rate.
        RATE_SLASH.find(lower)?.takeIf { dim == null || it.range.first > dim.range.last }?.let { m ->
            rate = m.groupValues[1].toBigDecimal()
            basis = basisOf(m.groupValues[2]).let { b -> if (b == RateBasis.PER_PIECE && dim != null) b else b }
        }
        if (rate == null) {
            // A rate keyword can override the basis inferred from the units. If the keyword names
            // no basis, the earlier one is kept.
            RATE_KEY.find(lower)?.let { m ->
                rate = m.groupValues[1].toBigDecimal()
                val kw = m.value.lowercase()
                basis = when {
                    "" in kw -> RateBasis.PER_SQM
                    "" in kw || "" in kw -> RateBasis.PER_SQFT
                    "piece" in kw -> RateBasis.PER_PIECE
                    "" in kw -> RateBasis.PER_RFT
                    else -> basis
                }
            }
        }
        // As a last resort, the first number after the size figure becomes the rate.
        if (rate == null) {
            // first match after the size figure
            val afterStart = if (dim != null) dim.range.last else running!!.range.last
            val tail = lower.substring(afterStart + 1)
            val num = Regex(NUM + "").find(tail)
            if (num != null) rate = num.groupValues[1].toBigDecimal()
        }

        // A PIECES match that overlaps the dimension is skipped. If none remains, QTY_WORD is
        // tried, and if that fails too the count defaults to 1.
        val qty = run {
            PIECES.findAll(lower).firstOrNull { m ->
                dim == null || !(m.range.first <= dim.range.last && m.range.last >= dim.range.first)
            }?.let { return@run it.groupValues[1].toBigDecimal() }
            QTY_WORD.find(lower)?.groupValues?.get(1)?.let { return@run it.toBigDecimal() }
            BigDecimal.ONE
        }

        // item: letter-bearing non-stop words before the first number match
        val cutAt = Regex("").find(lower)?.range?.first ?: lower.length
        val itemWords = tokens(lower.substring(0, cutAt)).filter {
            it !in STOP && it.any { c -> c.isLetter() }
        }
        // If no letter-bearing non-stop word comes before the cut, the item is null.
        val item = itemWords.joinToString(" ").ifBlank { null }

        return ParsedSize(
            item = item, length = length, lengthUnit = lU,
            width = width, widthUnit = wU, pieces = qty, rateMajor = rate, basis = basis
        )
    }

    /**
     * An empty or unknown capture maps to null, which lets the callers fall back to the other
     * side's unit.
     */
    private fun unitOf(raw: String?): LengthUnit? = when (raw?.lowercase()) {
        "ft", "feet", "foot", "fit", "fut", "'", "ফুট" -> LengthUnit.FT
        "inch", "inches", "in", "\"", "ইঞ্চি" -> LengthUnit.INCH
        "m", "meter", "metre", "meters", "mtr", "মিটার" -> LengthUnit.M
        "cm", "সেমি" -> LengthUnit.CM
        "mm" -> LengthUnit.MM
        else -> null
    }

    // unit directly following a position index
    private fun unitAfter(s: String, idx: Int): LengthUnit? {
        // `minOf` keeps `substring` in range when the index is the last character of the string.
        val tail = s.substring(minOf(idx + 1, s.length)).trimStart()
        return tail.split(*charArrayOf()).firstOrNull()?.let { unitOf(it) }
    }

    /**
     * Spaces and dots are removed first, so "running ft" becomes "runningft" and maps to PER_RFT.
     * Any token not recognized here is priced per piece.
     */
    private fun basisOf(raw: String): RateBasis {
        val r = raw.lowercase().replace(" ", "").replace(".", "")
        return when {
            r.startsWith("") || r.contains("squaremet") || r == "" -> RateBasis.PER_SQM
            r.startsWith("") || r == "" || r.contains("squarefeet") || r == "" -> RateBasis.PER_SQFT
            r.contains("") || r.contains("runningft") -> RateBasis.PER_RFT
            r == "" || r.contains("runningm") -> RateBasis.PER_RM
            else -> RateBasis.PER_PIECE
        }
    }

    // ── amounts / names ─────────────────────────────────────────────────────────
    // Every keyword plus extra noise words; these never become part of a name or item.
    private val STOP: Set<String> by lazy {
        TODAY + TOMORROW + YESTERDAY + NEW + QUESTION + SALES + DUE + PAY + QUOTE + DELIVERY + INSTALL +
            INVOICE + REMIND + STOCK + SUMMARY + HELP + CUSTOMER + ORDER + DONE + SCHEDULE +
            setOf(
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "mm"
            )
    }

    fun parseAmount(t: String): BigDecimal? {
        val lower = t.lowercase()
        // wipe tokens that carry numbers but are not the money amount
        var stripped = lower
        // Each match is replaced by a space rather than deleted, so the numbers on either side
        // cannot join into one figure.
        for (re in listOf(DOC_NO, ISO_DATE, TIME, DIM, RUNNING, PIECES, DISCOUNT, PAID_NOW)) {
            stripped = re.replace(stripped, " ")
        }
        stripped = Regex("").replace(stripped, " ")
        val m = Regex("").find(stripped) ?: return null
        // Commas are removed from the first group, so a grouped figure such as 1,250 becomes 1250
        // before the second group is appended.
        val value = m.groupValues[1].replace(",", "") + m.groupValues[2]
        return value.toBigDecimal()
    }

    fun parseName(t: String): String? {
        // strip the structured tokens first, then pull the first run of name-shaped words
        var s = t
        // Unlike `parseAmount`, this also blanks out the rate matches, so words next to a rate are
        // less likely to be cut off from it.
        for (re in listOf(DOC_NO, ISO_DATE, TIME, DIM, RUNNING, PIECES, DISCOUNT, PAID_NOW, RATE_KEY, RATE_SLASH)) {
            s = re.replace(s, " ")
        }
        // a marker match wins when it leaves any non-stop word
        Regex("").find(s)?.let { m ->
            val cand = m.groupValues[1].split(*charArrayOf())
                .filter { it.lowercase() !in STOP }
                .joinToString(" ")
            if (cand.isNotBlank()) return cleanName(cand)
        }
        val words = Regex("").split(s).map { it.trim(*charArrayOf()) }.filter { it.isNotEmpty() }
        val out = mutableListOf<String>()
        // The loop collects a run of consecutive name-like words and stops at the first non-word
        // after the run has begun. A word whose suffix was stripped is kept as the last word of
        // the name.
        for (w in words) {
            val plain = w.lowercase()
            val stem = stripSuffix(w)
            // a word has at least one letter and no digit; also reject stop words and currency tokens
            val isWord = stem.any { it.isLetter() } && stem.none { it.isDigit() }
            // Words are checked against STOP both as typed and after suffix stripping, and any
            // token the currency catalog recognizes is excluded.
            if (isWord && plain !in STOP && stem.lowercase() !in STOP && CurrencyCatalog.fromToken(plain) == null) {
                out += stem
                if (stem != w) break
            } else if (out.isNotEmpty()) break
        }
        val cand = out.joinToString(" ").ifBlank { null } ?: return null
        return cleanName(cand)
    }

    /**
     * The Bengali suffixes are stripped only from words that contain Bengali script and are longer
     * than the suffix plus one character. The two Latin-side removals run after the Bengali
     * suffixes have been tried.
     */
    private fun stripSuffix(w: String): String {
        val bn = listOf("", "", "", "", "")
        for (suf in bn) {
            if (w.length > suf.length + 1 && w.endsWith(suf)) {
                // Only strip from words containing Bengali script.
                if (w.any { it in '\u0980'..'\u09FF' }) return w.dropLast(suf.length)
            }
        }
        return w.removeSuffix("").removeSuffix("")
    }

    /**
     * Only parts that start in lowercase and are pure ASCII are capitalized, so "abc store"
     * becomes "Abc Store" and Bengali parts are left as they are.
     */
    private fun cleanName(n: String): String {
        return n.trim().split(*charArrayOf()).joinToString(" ") { p ->
            if (p.first().isLowerCase() && p.all { it.code < 128 })
                p.replaceFirstChar { it.uppercase() } else p
        }
    }

    // exact token match, or a token starting with a Bengali keyword of at least four characters
    private fun hasAny(toks: List<String>, set: Set<String>): Boolean =
        toks.any { it in set } ||
            set.filter { it.length >= 4 && it.any { c -> c in '\u0980'..'\u09FF' } }
                .any { k -> toks.any { it.startsWith(k) } }

    /**
     * Returns the text after an item marker followed by ":" or "=", up to the next comma. Returns
     * null when there is no marker or the text after it is blank.
     */
    private fun descriptionOf(t: String): String? {
        Regex("(?i)(?:item|for item|product|mal|জিনিস)\\s*[:=]\\s*([^,]+)").find(t)?.let {
            return it.groupValues[1].trim().ifBlank { null }
        }
        return null
    }

    // ── normalization helper ────────────────────────────────────────────────────
    fun normalize(text: String): String {
        var s = Digits.toAscii(text)   // Bengali digits → ASCII
        // normalize the curly apostrophe to a straight one
        s = s.replace('’', '\'')
        // Collapses the matched characters into single spaces and trims both ends, so the tokens
        // and regex ranges work on tidy text.
        return s.replace(Regex(""), " ").trim()
    }

    /** Split to lowercase keyword tokens, dropping empty ones. */
    private fun tokens(t: String): List<String> =
        t.lowercase().split(Regex("")).map { it.trim(*charArrayOf()) }.filter { it.isNotEmpty() }
}
