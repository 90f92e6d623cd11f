/*
 * Turns chat text into agent replies, keeping a half-finished request across turns until every
 * field it needs is known. Each message is parsed by the brain, with the rule-based parser as
 * fallback. It either answers the slot the previous question asked for or starts new work, and
 * `run` dispatches on the intent type. Reads call registry tools and come back as cards. Writes go
 * through `submit`, which returns a preview card whose Confirm and Cancel buttons carry the
 * pending action id that `confirm` and `cancel` later receive. Four mutable fields carry state
 * between calls: `pending`, `lastPendingWork`, `resumeAfterCustomer` and `customerOptions`. `ask`,
 * `resolveCustomer`, `receivePayment` and `sizeCalc` set them, and the button taps and `confirm`
 * read them back.
 */
package com.renvato.angu.bot.agent

import com.renvato.angu.bot.tools.framework.ApprovalGate
import com.renvato.angu.bot.tools.framework.ToolRegistry
import com.renvato.angu.bot.tools.framework.ToolResult
import com.renvato.angu.domain.calc.RateBasis
import com.renvato.angu.domain.calc.SizeBreakdown
import com.renvato.angu.domain.calc.SizeInput
import com.renvato.angu.domain.model.MoneyFormat
import com.renvato.angu.domain.service.DayReport
import com.renvato.angu.domain.service.ReminderDigest
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs ANGU Agent conversations on top of [ToolRegistry]: every agent write
 * goes through the registry and its `PendingAction`/approval flow. The engine
 * never calls a repository directly.
 *
 * What it adds:
 *  - memory of in-progress intents, so a short reply fills the slot the agent
 *    asked about ("500" / "Rahim") instead of restarting;
 *  - resolution ladder: customer by name (candidates → create-if-missing),
 *    rate by saved product when exactly one match has a rate;
 *  - a visible breakdown card for size calculations before the write;
 *  - [AgentBrain] intent parsing with [IntentParser] as fallback.
 */
class AgentEngine(
    private val registry: ToolRegistry,
    private val gate: ApprovalGate,
    private val brainProvider: () -> AgentBrain,
    private val today: () -> LocalDate = { LocalDate.now() },
) {

    // The missing piece that the last question asked for. `isSlotAnswer` decides whether a reply
    // answers it, and `fillSlot` merges that reply into the stored work. `CUSTOMER_CHOICE` and
    // `ORDER_CHOICE` are set just before choice buttons are shown, not by `ask`.
    private enum class Slot {
        AMOUNT, RATE, DATE, CUSTOMER, CUSTOMER_CHOICE, ORDER_CHOICE, ITEM, ADDRESS, TITLE,
    }

    /** Everything collected so far for one work item. */
    private data class Work(
        val intent: ParsedIntent,
        val customerId: Long? = null,
        val customerName: String? = null,
        val orderId: Long? = null,
        val address: String? = null,
        val breakdown: SizeBreakdown? = null,
        val rateFromProduct: String? = null,
    )

    // The work item and slot the last question is waiting on. `handle` clears it before handling
    // any typed message, so a question gets exactly one reply. Whatever runs next may store a new
    // question here.
    private var pending: Pair<Work, Slot>? = null
    // Work kept for button taps (#c:, #k:, #newc:), which can arrive after `pending` has been
    // cleared or replaced. It is set when a customer lookup finds zero or several matches, and
    // when a size breakdown is shown without a document kind.
    private var lastPendingWork: Work? = null
    // Work to run again once an add_customer action is approved. `proposeNewCustomer` sets it;
    // `confirm`, `cancel` and the ADD_CUSTOMER branch clear it.
    private var resumeAfterCustomer: Work? = null
    // Id-to-name map from the last lookup that found several customers, so `chooseCustomer` can
    // fill the name for the tapped id. It holds every match, not only the six shown as buttons.
    private var customerOptions: Map<Long, String> = emptyMap()

    // Read on each access; it is the currency used when the intent names none.
    private val base get() = MoneyFormat.baseCurrency

    // A blank message returns no replies and leaves `pending` untouched.
    suspend fun handle(userText: String): List<AgentMessage> {
        val text = userText.trim()
        if (text.isEmpty()) return emptyList()

        // Internal choice taps (from action buttons).
        when {
            // These prefixes are the payloads of SEND buttons built in this class. A non-numeric
            // id becomes null: `chooseCustomer` answers "Invalid choice", while `chooseOrder`
            // passes the null on as the order id.
            text.startsWith("#c:") -> return chooseCustomer(text.removePrefix("#c:").toLongOrNull())
            text.startsWith("#o:") -> return chooseOrder(text.removePrefix("#o:").toLongOrNull())
            text.startsWith("#k:") -> return chooseKind(text.removePrefix("#k:"))
            text.startsWith("#newc:") -> return proposeNewCustomer(text.removePrefix("#newc:"))
        }

        // The provider is called on every message, so the brain in use can change between calls.
        // Parsing runs on the IO dispatcher, and a null result falls back to `IntentParser`.
        val brain = brainProvider()
        val parsed = withContext(Dispatchers.IO) { brain.parse(text, today()) }
            ?: IntentParser.parse(text, today())

        val p = pending
        // A waiting question takes the reply only if the reply parses as UNKNOWN or fits that
        // slot. With AMOUNT pending, "500" fills the amount, while "sob baki" starts fresh work
        // and drops the question.
        if (p != null && (parsed.type == IntentType.UNKNOWN || isSlotAnswer(p.second, parsed, text))) {
            pending = null
            return fillSlot(p.first, p.second, text, parsed)
        }
        // Cleared on both paths, so a stale question cannot capture a later, unrelated reply.
        pending = null
        return run(Work(parsed))
    }

    // A null `peek` means the id is no longer open in the gate, and that is reported instead of
    // attempting the write.
    suspend fun confirm(pendingId: String): List<AgentMessage> {
        val action = gate.peek(pendingId)
            ?: return listOf(bot("এটা আগেই সম্পন্ন/বাতিল হয়েছে। / Already handled."))
        // `approve` performs the write. A write that asks for approval again is not expected here
        // and is reported as an unexpected state.
        return when (val result = action.approve()) {
            is ToolResult.Success -> {
                val msgs = mutableListOf(bot("✅ Done / সম্পন্ন: ${describeSuccess(action.toolName, result.data)}", actions = openActions(action.toolName, result.data)))
                // Once a customer created from a "no such customer" prompt is saved, the stored
                // work runs again with the new id and name. A request like "Rahim ke 500 taka
                // baki" then moves on to its own preview without retyping.
                if (action.toolName == "add_customer") {
                    val w = resumeAfterCustomer
                    resumeAfterCustomer = null
                    if (w != null) {
                        msgs += run(
                            w.copy(
                                customerId = (result.data["customerId"] as? Number)?.toLong(),
                                customerName = result.data["name"]?.toString(),
                            ),
                        )
                    }
                }
                msgs
            }
            is ToolResult.PendingApproval -> listOf(bot("⚠️ Unexpected state"))
            is ToolResult.Error -> listOf(bot("⚠️ ${result.message}"))
        }
    }

    // Any stored resume work is dropped no matter which action was cancelled, so a later customer
    // confirmation does not revive abandoned work.
    fun cancel(pendingId: String): List<AgentMessage> {
        gate.cancel(pendingId)
        resumeAfterCustomer = null
        return listOf(bot("বাতিল করা হয়েছে / Cancelled. কিছুই সেভ হয়নি।"))
    }

    // ------------------------------------------------------------------
    // Slot answers
    // ------------------------------------------------------------------

    private fun isSlotAnswer(slot: Slot, parsed: ParsedIntent, text: String): Boolean = when (slot) {
        // `handle` already lets an UNKNOWN parse answer every slot, so these checks matter only
        // when the parser recognised some intent. AMOUNT and RATE accept a parseable number whose
        // parse is UNKNOWN, NEW_SALE or ADD_DUE: "500" passes, while a recognised query like
        // CUSTOMER_DUE does not.
        Slot.AMOUNT, Slot.RATE ->
            IntentParser.parseAmount(IntentParser.normalize(text)) != null &&
                parsed.type in setOf(IntentType.UNKNOWN, IntentType.NEW_SALE, IntentType.ADD_DUE)
        // Any reply containing a date counts, except one parsed as a size calculation.
        Slot.DATE ->
            IntentParser.parseDate(IntentParser.normalize(text), today()) != null &&
                parsed.type !in setOf(IntentType.SIZE_CALC)
        // A name reply like "Rahim" usually parses as UNKNOWN and fills the slot; a recognised
        // command starts new work instead.
        Slot.CUSTOMER -> parsed.type == IntentType.UNKNOWN
        // An item question accepts either a size phrase or any reply containing a number.
        Slot.ITEM -> parsed.type == IntentType.SIZE_CALC ||
            IntentParser.parseAmount(IntentParser.normalize(text)) != null
        else -> parsed.type == IntentType.UNKNOWN
    }

    // Merges the reply into the stored work and runs it again through `run`, which checks the same
    // intent for its next missing piece.
    private suspend fun fillSlot(w: Work, slot: Slot, text: String, parsed: ParsedIntent): List<AgentMessage> {
        val norm = IntentParser.normalize(text)
        return when (slot) {
            Slot.AMOUNT -> {
                // This re-ask happens only for an UNKNOWN parse without a number, since
                // `isSlotAnswer` requires a number otherwise.
                val a = IntentParser.parseAmount(norm)
                    ?: return ask(w, Slot.AMOUNT, "সংখ্যায় টাকার পরিমাণ লিখুন / Please type the amount, e.g. 500")
                // Keeps the currency from the original request and takes one from this reply only
                // when there was none.
                run(w.copy(intent = w.intent.copy(amountMajor = a, currency = w.intent.currency ?: IntentParser.parseCurrency(norm))))
            }
            Slot.RATE -> {
                val a = IntentParser.parseAmount(norm)
                    ?: return ask(w, Slot.RATE, "রেট সংখ্যায় লিখুন / Type the rate, e.g. 120")
                // Without a size there is nothing to attach the rate to, so the work runs
                // unchanged.
                val s = w.intent.size
                    ?: return run(w)
                // The dummy "1x1" prefix lets `parseSize` read a rate basis from a reply like "120
                // sqft". That basis is used only when the reply contains a unit word: "120 rft" on
                // a per-sqft size switches to the parsed basis, while a bare "120" keeps the
                // original basis.
                val parsedSize = IntentParser.parseSize("1x1 $norm")
                val basis = if (parsedSize?.basis != null && Regex("(?i)sq|sft|rft|piece|pc|বর্গ").containsMatchIn(norm)) {
                    parsedSize.basis
                } else {
                    s.basis
                }
                run(
                    w.copy(
                        intent = w.intent.copy(
                            currency = w.intent.currency ?: IntentParser.parseCurrency(norm),
                            size = s.copy(rateMajor = a, basis = basis),
                        ),
                    ),
                )
            }
            Slot.DATE -> {
                // The time comes from this reply only when the original request had none.
                val d = IntentParser.parseDate(norm, today())
                    ?: return ask(w, Slot.DATE, "তারিখ লিখুন: আজ / কাল / 2026-11-20")
                run(w.copy(intent = w.intent.copy(date = d, time = w.intent.time ?: IntentParser.parseTime(norm))))
            }
            // A typed reply to a choice question is taken as a new name. `customerId` is still
            // null, so `resolveCustomer` searches again with it.
            Slot.CUSTOMER, Slot.CUSTOMER_CHOICE ->
                run(w.copy(intent = w.intent.copy(customerName = IntentParser.parseName(norm) ?: norm.trim())))
            Slot.ITEM -> {
                // A size reply switches the work to a size calculation;
                // otherwise the reply gives the amount and the item text.
                if (parsed.type == IntentType.SIZE_CALC && parsed.size != null) {
                    // The intent's docKind is kept if set, otherwise QUOTE. With a kind set,
                    // `sizeCalc` goes straight to customer resolution instead of showing the
                    // Quote/Order buttons.
                    run(
                        w.copy(
                            intent = w.intent.copy(
                                type = IntentType.SIZE_CALC,
                                size = parsed.size,
                                docKind = w.intent.docKind ?: DocKind.QUOTE,
                            ),
                        ),
                    )
                } else {
                    // The amount can be null only when the reply parsed as UNKNOWN without a
                    // number; `run` then asks for the item again. The description is filled only
                    // if the work had none.
                    val a = IntentParser.parseAmount(norm)
                    run(
                        w.copy(
                            intent = w.intent.copy(
                                amountMajor = a,
                                description = w.intent.description ?: itemText(norm),
                            ),
                        ),
                    )
                }
            }
            // Address and title are stored trimmed but not normalised, so they keep the user's
            // exact wording.
            Slot.ADDRESS -> run(w.copy(address = text.trim()))
            Slot.TITLE -> run(w.copy(intent = w.intent.copy(title = text.trim())))
            else -> run(w)
        }
    }

    // Strips numbers and money or rate words to leave the item name: "porda 1500 taka" gives
    // "porda". "1500" alone gives null, so the caller's default description applies.
    private fun itemText(norm: String): String? {
        val cleaned = norm.replace(Regex("[\\d.,]+"), " ")
            .replace(Regex("(?i)\\b(taka|tk|aed|dhs|rate|dor)\\b|৳|টাকা"), " ")
            .trim()
        return cleaned.ifBlank { null }
    }

    // The usual place a question is stored together with its work; the next typed message may hand
    // its reply to `fillSlot`.
    private fun ask(w: Work, slot: Slot, question: String, actions: List<AgentAction> = emptyList()): List<AgentMessage> {
        pending = w to slot
        return listOf(bot(question, actions = actions))
    }

    private suspend fun chooseCustomer(id: Long?): List<AgentMessage> {
        // A tap can arrive after other input cleared pending or left its own question there, so
        // pending is used only while it holds the customer choice, and the last stored work
        // otherwise.
        val p = pending?.takeIf { it.second == Slot.CUSTOMER_CHOICE } ?: lastPendingWork?.let { it to Slot.CUSTOMER_CHOICE }
            ?: return listOf(bot("কোন কাজের জন্য? আবার লিখুন।"))
        // Cleared before the id is checked, so an invalid tap also drops the question.
        pending = null
        val customerId = id ?: return listOf(bot("Invalid choice"))
        // An id missing from the last options map leaves the name null.
        return run(p.first.copy(customerId = customerId, customerName = customerOptions[customerId]))
    }

    // Takes whatever `pending` holds, whichever slot it is. A null id leaves `orderId` null, so
    // `receivePayment` falls back to the customer's orders.
    private suspend fun chooseOrder(id: Long?): List<AgentMessage> {
        val p = pending ?: return listOf(bot("আবার লিখুন / Please type the request again."))
        pending = null
        return run(p.first.copy(orderId = id))
    }

    // `valueOf` throws on an unknown name, and `runCatching` turns that into QUOTE. Running with a
    // kind set moves past the breakdown buttons to customer resolution and document creation.
    private suspend fun chooseKind(kind: String): List<AgentMessage> {
        val w = lastPendingWork
            ?: return listOf(bot("আবার মাপ লিখুন / Please type the size again."))
        val k = runCatching { DocKind.valueOf(kind) }.getOrDefault(DocKind.QUOTE)
        return run(w.copy(intent = w.intent.copy(docKind = k)))
    }

    // Captures `lastPendingWork` for resuming after approval. The ADD_CUSTOMER branch clears that
    // capture, because a standalone creation has nothing to resume.
    private suspend fun proposeNewCustomer(name: String): List<AgentMessage> {
        val w = lastPendingWork
        val result = registry.execute("add_customer", mapOf("name" to name))
        return if (result is ToolResult.PendingApproval) {
            resumeAfterCustomer = w
            listOf(previewMsg("নতুন কাস্টমার / New customer", listOf("Name: $name"), result.pendingAction.id))
        } else if (result is ToolResult.Error) {
            listOf(bot("⚠️ ${result.message}"))
        } else {
            listOf(bot("…"))
        }
    }

    // ------------------------------------------------------------------
    // Resolution + main flow
    // ------------------------------------------------------------------

    /** Returns a resolved work item or the question to ask instead. */
    private suspend fun resolveCustomer(w: Work): Pair<Work?, List<AgentMessage>> {
        // Work that already has an id skips the lookup, so re-runs after a tap or a creation do
        // not search again.
        if (w.customerId != null) return w to emptyList()
        val name = w.intent.customerName
            ?: return null to ask(w, Slot.CUSTOMER, "কোন কাস্টমার? নাম লিখুন / Which customer? Type the name.")
        // A failed tool call yields null and then an empty list, which is handled the same as no
        // match.
        val found = tool("find_customer", mapOf("query" to name))
        val customers = (found?.get("customers") as? List<Map<String, Any?>>).orEmpty()
        return when (customers.size) {
            // `pending` is cleared so the next typed reply is not taken as an answer. The Create
            // button carries the name, and `lastPendingWork` keeps the work to resume after
            // approval.
            0 -> {
                lastPendingWork = w
                pending = null
                null to listOf(
                    bot(
                        "'$name' নামে কোনো কাস্টমার নেই। নতুন বানাবো? / No customer named '$name'. Create new?",
                        actions = listOf(AgentAction("➕ Create '$name'", ActionType.SEND, "#newc:$name")),
                    ),
                )
            }
            // A single match is adopted directly. An address already on the work wins over the
            // customer's saved one, which SCHEDULE_DELIVERY uses otherwise.
            1 -> {
                val c = customers[0]
                w.copy(
                    customerId = (c["id"] as Number).toLong(),
                    customerName = "${c["name"]}",
                    address = w.address ?: c["address"]?.toString(),
                ) to emptyList()
            }
            else -> {
                // Several matches store both a CUSTOMER_CHOICE question and `lastPendingWork`, so
                // either a tap or a typed name can continue. At most six buttons are shown, each
                // with the phone number when one is present.
                lastPendingWork = w
                pending = w to Slot.CUSTOMER_CHOICE
                customerOptions = customers.associate { (it["id"] as Number).toLong() to "${it["name"]}" }
                null to listOf(
                    bot(
                        "একাধিক '$name' পাওয়া গেছে — কোনজন? / Several matches — which one?",
                        actions = customers.take(6).map {
                            AgentAction(
                                "${it["name"]}${it["phone"]?.let { p -> " · $p" } ?: ""}",
                                ActionType.SEND,
                                "#c:${it["id"]}",
                            )
                        },
                    ),
                )
            }
        }
    }

    // Central dispatcher: each branch answers directly, asks a question (storing `pending`), or
    // submits a write for approval. Running it again is cheap, because ids already on the work
    // skip their lookups.
    private suspend fun run(w: Work): List<AgentMessage> {
        val i = w.intent
        // The intent's currency, otherwise the base currency; `receivePayment` overrides this with
        // the order's own currency.
        val cur = i.currency ?: base
        return when (i.type) {
            IntentType.HELP -> listOf(help())
            IntentType.UNKNOWN -> listOf(bot("বুঝতে পারিনি 🙏 / I didn't get that. নিচের উদাহরণগুলো চেষ্টা করুন:", actions = examples()))
            IntentType.TODAY_SUMMARY -> {
                // The daily summary defaults to today when no date was parsed.
                val data = tool("get_daily_summary", mapOf("date" to (i.date ?: today()).toString()))
                val d = data?.get("digest") as? ReminderDigest
                    ?: return listOf(bot("⚠️ Summary unavailable"))
                listOf(bot("📋 ${d.date} সারাংশ / Summary", AgentCard("Today", digestLines(d))))
            }
            IntentType.SALES_REPORT -> {
                val date = i.date ?: today()
                val data = tool("get_day_sales", mapOf("date" to date.toString()))
                val report = data?.get("report") as? DayReport
                    ?: return listOf(bot("⚠️"))
                // `formatTotals` renders the per-currency sales totals into one string.
                val sales = MoneyFormat.formatTotals(report.salesByCurrency)
                listOf(
                    bot(
                        "💰 $date বিক্রি / Sales",
                        AgentCard(
                            "Sales $date",
                            listOf(
                                "Orders / অর্ডার: ${report.orderCount}",
                                "Sales / বিক্রি: $sales",
                                "Collected / আদায়: ${MoneyFormat.formatTotals(report.collectedByCurrency)} (${report.paymentCount} payments)",
                            ),
                        ),
                    ),
                )
            }
            IntentType.LIST_DELIVERIES -> {
                val date = i.date ?: today()
                val data = tool("get_daily_summary", mapOf("date" to date.toString()))
                val digest = data?.get("digest") as? ReminderDigest
                    ?: return listOf(bot("⚠️"))
                val rows = digest.deliveriesToday
                // An empty day still offers a button to open the full deliveries list. Otherwise
                // at most four per-delivery buttons are shown, while the card lists every row.
                if (rows.isEmpty()) listOf(bot("🚚 $date — কোনো ডেলিভারি নেই / No deliveries scheduled.", actions = listOf(AgentAction("All deliveries", ActionType.OPEN, "deliveries"))))
                else listOf(
                    bot(
                        "🚚 $date ডেলিভারি / Deliveries (${rows.size})",
                        AgentCard("Deliveries $date", rows.map { "${it.number} · ${it.customerName} · ${it.time ?: ""} · ${it.status}" }),
                        rows.take(4).map { AgentAction(it.number, ActionType.OPEN, "deliveries/${it.id}") },
                    ),
                )
            }
            IntentType.LIST_INSTALLATIONS -> {
                val date = i.date ?: today()
                val data = tool("get_daily_summary", mapOf("date" to date.toString()))
                val digest = data?.get("digest") as? ReminderDigest
                    ?: return listOf(bot("⚠️"))
                val rows = digest.installationsToday
                if (rows.isEmpty()) listOf(bot("🔧 $date — কোনো ইনস্টলেশন নেই / No installations.", null))
                else listOf(
                    bot(
                        "🔧 $date Installations (${rows.size})",
                        AgentCard("Installations", rows.map { "${it.number} · ${it.customerName} · ${it.time ?: ""} · ${it.status}" }),
                    ),
                )
            }
            IntentType.ALL_DUES -> {
                // The totals map is keyed by currency code, with minor-unit values formatted one
                // per currency and joined with " + ". The card lists at most 15 rows, but the
                // header shows the full count.
                val data = tool("list_outstanding_dues", emptyMap()) ?: return listOf(bot("⚠️"))
                val rows = (data["rows"] as? List<Map<String, Any?>>).orEmpty()
                val totals = (data["totals"] as? Map<String, Any?>).orEmpty()
                if (rows.isEmpty()) listOf(bot("🎉 কোনো বাকি নেই / No outstanding dues.", null))
                else {
                    val totalsText = totals.entries.joinToString(" + ") {
                        MoneyFormat.format((it.value as Number).toLong(), it.key)
                    }
                    listOf(
                        bot(
                            "📒 বাকি / Dues: ${rows.size}",
                            AgentCard(
                                "Total: $totalsText",
                                rows.take(15).map { r -> "${r["customerName"]} · ${r["number"]} · ${r["dueText"]}" },
                            ),
                            listOf(AgentAction("Open dues list", ActionType.OPEN, "dues")),
                        ),
                    )
                }
            }
            IntentType.CUSTOMER_DUE -> {
                val (rw, msgs) = resolveCustomer(w)
                val rw2 = rw ?: return msgs
                // `rw2.customerId` is non-null here, because `resolveCustomer` returns work only
                // with an id set.
                val due = tool("get_customer_due", mapOf("customerId" to rw2.customerId))
                    ?: return listOf(bot("⚠️"))
                val orders = (due["orders"] as? List<Map<String, Any?>>).orEmpty()
                listOf(
                    bot(
                        "📒 ${due["customerName"]} — বাকি / Due: ${due["totalsText"]}",
                        if (orders.isEmpty()) null else AgentCard("Open orders", orders.map { "${it["number"]} · ${it["dueText"]}" }),
                        listOf(AgentAction("Customer", ActionType.OPEN, "customers/${rw2.customerId}")),
                    ),
                )
            }
            IntentType.PENDING_QUOTES -> {
                // Only DRAFT, SENT and ACCEPTED quotations count as pending. Each button sends
                // "<number> order" as text, which is parsed again as a quote-to-order command.
                val data = registry.execute("list_quotations")
                val quotes = ((data as? ToolResult.Success)?.data?.get("quotations")
                    as? List<Map<String, Any?>>)?.filter { it["status"] in listOf("DRAFT", "SENT", "ACCEPTED") }
                    .orEmpty()
                if (quotes.isEmpty()) listOf(bot("কোনো পেন্ডিং কোটেশন নেই / No pending quotations.", null))
                else listOf(
                    bot(
                        "📝 Pending quotations (${quotes.size})",
                        AgentCard("Quotations", quotes.take(15).map { "${it["number"]} · ${it["status"]} · ${it["totalFormatted"]}" }),
                        quotes.take(4).map { AgentAction("${it["number"]} → Order", ActionType.SEND, "${it["number"]} order") },
                    ),
                )
            }
            // Products with no available figure show a dash; at most 15 rows are listed.
            IntentType.STOCK -> {
                val data = registry.execute("list_stock")
                val items = ((data as? ToolResult.Success)?.data?.get("items")
                    as? List<Map<String, Any?>>).orEmpty()
                if (items.isEmpty()) listOf(bot("কোনো প্রোডাক্ট নেই / No products yet.", actions = listOf(AgentAction("Stock", ActionType.OPEN, "stock"))))
                else listOf(
                    bot(
                        "📦 Stock",
                        AgentCard("Available", items.take(15).map { "${it["productName"]}: ${it["available"] ?: "—"}" }),
                    ),
                )
            }
            IntentType.LIST_TASKS -> {
                // Only OPEN and IN_PROGRESS tasks are listed. Each line is trimmed, so a missing
                // date or time leaves no leading spaces.
                val data = tool("list_tasks", emptyMap())
                val tasks = (data?.get("tasks") as? List<Map<String, Any?>>).orEmpty()
                    .filter { it["status"] in listOf("OPEN", "IN_PROGRESS") }
                if (tasks.isEmpty()) listOf(bot("কোনো খোলা কাজ নেই / No open tasks.", actions = listOf(AgentAction("Tasks", ActionType.OPEN, "tasks"))))
                else listOf(
                    bot(
                        "✅ Tasks (${tasks.size})",
                        AgentCard("Open tasks", tasks.map { "${it["dueDate"] ?: ""} ${it["dueTime"] ?: ""} ${it["title"]}${it["staff"]?.let { s -> " · $s" } ?: ""}".trim() }),
                    ),
                )
            }
            IntentType.ADD_CUSTOMER -> {
                val name = i.customerName
                    ?: return ask(w, Slot.CUSTOMER, "নতুন কাস্টমারের নাম? / New customer's name?")
                // The resume work is cleared after proposing, because creating a customer on its
                // own has nothing to continue.
                proposeNewCustomer(name).also { resumeAfterCustomer = null }
            }
            IntentType.RECEIVE_PAYMENT -> receivePayment(w, cur)
            // The customer is resolved first, then the amount, so an ITEM question is stored with
            // the resolved customer. A reply like "porda 10x8 rate 120" switches the work to a
            // size calculation in `fillSlot`.
            IntentType.NEW_SALE, IntentType.NEW_QUOTE -> {
                val kind = if (i.type == IntentType.NEW_SALE) DocKind.ORDER else DocKind.QUOTE
                val (rw, msgs) = resolveCustomer(w)
                val w2 = rw ?: return msgs
                val amount = i.amountMajor
                    ?: return ask(w2, Slot.ITEM, "কী আইটেম আর দাম? / What item and price?\nউদাহরণ: 'porda 10x8 rate 120' বা '1500'")
                // `toMinor` returns null for a negative or unconvertible amount.
                val minor = toMinor(amount, cur) ?: return listOf(bot("⚠️ Invalid amount"))
                createDoc(
                    w2, kind,
                    lines = listOf(
                        mapOf("description" to (i.description ?: if (kind == DocKind.ORDER) "Sale / বিক্রি" else "Item"), "quantity" to "1", "rateMinor" to minor),
                    ),
                    cur = cur,
                    preview = listOf("Customer: ${w2.customerName}", "${i.description ?: if (kind == DocKind.ORDER) "Sale / বিক্রি" else "Item"}: ${MoneyFormat.format(minor, cur)}"),
                )
            }
            // A due is saved as a quick order with zero advance, so the whole amount stays
            // outstanding; the raw user text goes into the notes.
            IntentType.ADD_DUE -> {
                val (rw, msgs) = resolveCustomer(w)
                val w2 = rw ?: return msgs
                val amount = i.amountMajor
                    ?: return ask(w2, Slot.AMOUNT, "কত টাকা বাকি? / How much is due?")
                val minor = toMinor(amount, cur) ?: return listOf(bot("⚠️ Invalid amount"))
                submit(
                    "create_quick_order",
                    mapOf(
                        "customerId" to w2.customerId,
                        "lines" to listOf(mapOf("description" to (i.description ?: "Due entry / বাকি"), "quantity" to "1", "rateMinor" to minor)),
                        "currency" to cur,
                        "advanceMinor" to 0L,
                        "notes" to "ANGU Agent: ${i.raw}",
                    ),
                    title = "বাকি যোগ / Add due",
                    preview = listOf(
                        "Customer: ${w2.customerName}",
                        "Due amount: ${MoneyFormat.format(minor, cur)}",
                        "Saved as an order (ORD-…) with full amount due.",
                    ),
                )
            }
            IntentType.SIZE_CALC -> sizeCalc(w, cur)
            // An invoice is not generated here; the user only gets a button that opens the found
            // order.
            IntentType.INVOICE -> {
                val oid = resolveOrderForCustomer(w)
                if (oid != null) listOf(
                    bot(
                        "🧾 Invoice: অর্ডার খুলে 'Invoice / Receipt PDF' চাপুন, তারপর Share → WhatsApp।\nOpen the order and tap 'Invoice / Receipt PDF'.",
                        actions = listOf(AgentAction("Open order / Invoice", ActionType.OPEN, "orders/$oid")),
                    ),
                ) else pendingOrNotFound(w)
            }
            // Asks for the order, then the date, then the address. Each question stores the work
            // with `orderId` already set, so the re-run skips the order lookup.
            IntentType.SCHEDULE_DELIVERY -> {
                val oid = resolveOrderForCustomer(w) ?: return pendingOrNotFound(w)
                val w2 = w.copy(orderId = oid)
                val date = i.date
                    ?: return ask(w2, Slot.DATE, "কবে ডেলিভারি? / Delivery date? (আজ / কাল / 2026-11-20)")
                val address = w2.address
                    ?: return ask(w2, Slot.ADDRESS, "ডেলিভারির ঠিকানা? / Delivery address?")
                submit(
                    "schedule_delivery_remaining",
                    mapOf("orderId" to oid, "date" to date.toString(), "address" to address, "timeWindow" to i.time),
                    title = "ডেলিভারি / Schedule delivery",
                    preview = listOf("Order id: $oid", "Date: $date ${i.time ?: ""}", "Address: $address", "All remaining items"),
                )
            }
            // Asks for the title before the date; a blank title counts as missing.
            IntentType.CREATE_REMINDER -> {
                val title = i.title?.takeIf { it.isNotBlank() }
                    ?: return ask(w, Slot.TITLE, "কী মনে করাবো? / What should I remind?")
                val date = i.date
                    ?: return ask(w, Slot.DATE, "কবে? / When? (আজ / কাল / 2026-11-20, time optional e.g. 10 am)")
                submit(
                    "create_task",
                    mapOf("title" to title, "dueDate" to date.toString(), "dueTime" to i.time),
                    title = "রিমাইন্ডার / Reminder",
                    preview = listOf("Task: $title", "When: $date ${i.time ?: ""}", "You'll see it in Tasks and the daily notification."),
                )
            }
            // The delivery is matched by exact number. SCHEDULED or RESCHEDULED moves to
            // OUT_FOR_DELIVERY and any other status to DELIVERED, so sending the same command
            // twice takes a scheduled delivery all the way to delivered.
            IntentType.MARK_DELIVERED -> {
                val num = i.docNumber
                    ?: return listOf(bot("কোন ডেলিভারি নম্বর? e.g. 'DLV-00001 delivered'"))
                val data = registry.execute("list_deliveries")
                val deliveries = ((data as? ToolResult.Success)?.data?.get("deliveries")
                    as? List<Map<String, Any?>>).orEmpty()
                val match = deliveries.firstOrNull { it["number"] == num }
                    ?: return listOf(bot("$num পাওয়া যায়নি / not found"))
                val status = if (match["status"] == "SCHEDULED" || match["status"] == "RESCHEDULED") "OUT_FOR_DELIVERY" else "DELIVERED"
                submit(
                    "update_delivery_status",
                    mapOf("deliveryId" to match["id"], "status" to status),
                    title = "Delivery status",
                    preview = listOf("$num: ${match["status"]} → $status") +
                        if (status == "OUT_FOR_DELIVERY") listOf("(Step 1 of 2 — confirm again with 'delivered' after it leaves)") else emptyList(),
                )
            }
            // The quotation is matched by exact number in the full list, whatever its status.
            IntentType.CONVERT_QUOTE -> {
                val num = i.docNumber
                    ?: return listOf(bot("কোন কোটেশন? e.g. 'QTN-00001 order'"))
                val data = registry.execute("list_quotations")
                val quotes = ((data as? ToolResult.Success)?.data?.get("quotations")
                    as? List<Map<String, Any?>>).orEmpty()
                val match = quotes.firstOrNull { it["number"] == num }
                    ?: return listOf(bot("$num পাওয়া যায়নি / not found"))
                // An amount paid now that fails conversion, or is missing, becomes an advance of
                // zero.
                val advance = i.paidMajor?.let { toMinor(it, cur) } ?: 0L
                submit(
                    "convert_quote_one_tap",
                    mapOf("quotationId" to match["id"], "advanceMinor" to advance),
                    title = "Quote → Order",
                    preview = listOf("$num (${match["status"]}) · ${match["totalFormatted"]}", "Paid now: ${MoneyFormat.format(advance, cur)}"),
                )
            }
        }
    }

    // Finds the target order from an ORD number, or else from the customer's open dues, then
    // submits a cash payment in the order's currency.
    private suspend fun receivePayment(w: Work, cur: String): List<AgentMessage> {
        var w = w
        val i = w.intent
        // An ORD number with no exact match leaves `orderId` null, and the code falls back to
        // resolving the customer.
        if (w.orderId == null && i.docNumber != null && i.docNumber.startsWith("ORD")) {
            val data = registry.execute("list_orders")
            val orders = ((data as? ToolResult.Success)?.data?.get("orders")
                as? List<Map<String, Any?>>).orEmpty()
            w = w.copy(orderId = (orders.firstOrNull { it["number"] == i.docNumber }?.get("id") as? Number)?.toLong())
        }
        var w2 = if (w.orderId != null) w else {
            val (rw, msgs) = resolveCustomer(w)
            rw ?: return msgs
        }
        // The amount is asked for only after the customer or order is known, so the stored work
        // already carries them.
        val amount = i.amountMajor
            ?: return ask(w2, Slot.AMOUNT, "কত টাকা পেলেন? / How much was paid?")
        if (w2.orderId == null) {
            // Pick the customer's order.
            val due = tool("get_customer_due", mapOf("customerId" to w2.customerId))
                ?: return listOf(bot("⚠️"))
            val orders = (due["orders"] as? List<Map<String, Any?>>).orEmpty()
            when {
                orders.isEmpty() -> return listOf(bot("${w2.customerName}-এর কোনো বাকি নেই / No open dues for ${w2.customerName}."))
                // Several open orders store an ORDER_CHOICE question, with at most six buttons;
                // exactly one is picked automatically.
                orders.size > 1 -> {
                    pending = w2 to Slot.ORDER_CHOICE
                    return listOf(
                        bot(
                            "কোন অর্ডারে জমা? / Which order?",
                            actions = orders.take(6).map { AgentAction("${it["number"]} · ${it["dueText"]}", ActionType.SEND, "#o:${it["orderId"]}") },
                        ),
                    )
                }
                else -> w2 = w2.copy(orderId = (orders[0]["orderId"] as Number).toLong())
            }
        }
        // If the order can't be fetched, the request's currency is used and the preview shows the
        // raw id. Otherwise the order's currency wins: "500" on an order in another currency is
        // converted in that currency.
        val order = registry.execute("get_order", mapOf("orderId" to w2.orderId)).let { (it as? ToolResult.Success)?.data }
        val orderCur = order?.get("currencyCode")?.toString() ?: cur
        val minor = toMinor(amount, orderCur) ?: return listOf(bot("⚠️ Invalid amount"))
        // The method is fixed to CASH.
        return submit(
            "record_customer_payment",
            mapOf("orderId" to w2.orderId, "amountMinor" to minor, "method" to "CASH"),
            title = "জমা / Record payment",
            preview = listOf(
                "Order: ${order?.get("number") ?: w2.orderId}",
                "Amount: ${MoneyFormat.format(minor, orderCur)} (Cash)",
                "Overpayment is blocked automatically.",
            ),
        )
    }

    // Builds a size-based price: it fills a missing rate from a saved product or by asking, has
    // the calculator tool produce a breakdown, then either shows the breakdown with Quote/Order
    // buttons or creates the chosen document.
    private suspend fun sizeCalc(w: Work, cur: String): List<AgentMessage> {
        var w = w
        var size = w.intent.size
            ?: return listOf(bot("⚠️ Size missing"))
        // Use a saved product's rate when exactly one match has a rate.
        if (size.rateMajor == null && size.item != null && w.rateFromProduct == null) {
            val found = tool("find_product", mapOf("query" to size.item))
            val products = (found?.get("products") as? List<Map<String, Any?>>).orEmpty()
                .filter { ((it["rateMinor"] as? Number)?.toLong() ?: 0L) > 0L }
            if (products.size == 1) {
                val p = products[0]
                // The saved minor-unit rate is converted back to major units with the currency's
                // scale: 12000 at scale 2 gives 120.00.
                val rateMajor = BigDecimal.valueOf((p["rateMinor"] as Number).toLong())
                    .movePointLeft(MoneyFormat.scaleFor(cur))
                val unit = p["unitLabel"]?.toString().orEmpty().lowercase()
                // Order matters: "sqm" is tested before "sq", which would also match it. A unit
                // label matching none of these keeps the size's own basis.
                val basis = when {
                    "sqm" in unit || "sq m" in unit || "m²" in unit -> RateBasis.PER_SQM
                    "sq" in unit || "sft" in unit -> RateBasis.PER_SQFT
                    "rft" in unit || "running" in unit -> RateBasis.PER_RFT
                    "pc" in unit || "piece" in unit || "pcs" in unit -> RateBasis.PER_PIECE
                    else -> null
                }
                size = size.copy(rateMajor = rateMajor, basis = basis ?: size.basis)
                w = w.copy(rateFromProduct = "${p["name"]}")
            }
        }
        // The question is stored with the size, including any product basis, so `fillSlot` can
        // attach the typed rate to it.
        if (size.rateMajor == null) {
            return ask(
                w.copy(intent = w.intent.copy(size = size)),
                Slot.RATE,
                "রেট কত? (প্রতি ${size.basis.label}) / What's the rate per ${size.basis.label}? — সেভ করা দাম পাওয়া যায়নি, আমি দাম বানাই না।",
            )
        }
        val rateMinor = toMinor(size.rateMajor, cur) ?: return listOf(bot("⚠️ Invalid rate"))
        val input = SizeInput(
            item = size.item ?: "Item",
            length = size.length,
            lengthUnit = size.lengthUnit,
            width = size.width,
            widthUnit = size.widthUnit,
            pieces = size.pieces,
            rateMinor = rateMinor,
            basis = size.basis,
            discountMinor = w.intent.discountMajor?.let { toMinor(it, cur) } ?: 0L,
            currencyCode = cur,
        )
        // The calculation runs through the registry, so the breakdown comes from the
        // calculate_size tool rather than from this class.
        val calc = registry.execute("calculate_size", mapOf("input" to input))
        val breakdown = (calc as? ToolResult.Success)?.data?.get("breakdown") as? SizeBreakdown
            ?: return listOf(bot("⚠️ ${(calc as? ToolResult.Error)?.message ?: "Could not calculate"}"))
        val w2 = w.copy(intent = w.intent.copy(size = size), breakdown = breakdown)
        val lines = breakdown.steps + listOfNotNull(w2.rateFromProduct?.let { "Rate from saved product: $it" })
        val kind = w2.intent.docKind
        // With no kind yet, the work and its breakdown are kept in `lastPendingWork` for the #k:
        // buttons. The customer is not needed until a kind is chosen.
        if (kind == null) {
            lastPendingWork = w2
            return listOf(
                bot(
                    "📐 ${input.item} — হিসাব / Calculation",
                    AgentCard("Breakdown", lines),
                    listOf(
                        AgentAction("📝 Make Quote", ActionType.SEND, "#k:QUOTE"),
                        AgentAction("🛒 Make Order", ActionType.SEND, "#k:ORDER"),
                    ),
                ),
            )
        }
        val (rw, msgs) = resolveCustomer(w2)
        val w3 = rw ?: return msgs
        // Builds a line description such as item, length × width in their units, then a piece
        // count when it isn't one, then quantity and basis. `compareTo` treats 1.00 as one, and
        // `stripTrailingZeros` turns 10.50 into "10.5".
        val description = buildString {
            append(input.item)
            size.length?.let {
                append(" ${it.stripTrailingZeros().toPlainString()}${size.lengthUnit.label}")
                size.width?.let { ww -> append(" × ${ww.stripTrailingZeros().toPlainString()}${size.widthUnit.label}") }
            }
            if (size.pieces.compareTo(BigDecimal.ONE) != 0) {
                append(" × ${size.pieces.stripTrailingZeros().toPlainString()} pcs")
            }
            append(" (${breakdown.quantityText} ${size.basis.label})")
        }
        // The document line uses the breakdown's quantity text, rate and discount, so it matches
        // the card the user saw.
        return createDoc(
            w3, kind,
            lines = listOf(mapOf("description" to description, "quantity" to breakdown.quantityText, "rateMinor" to breakdown.rateMinor)),
            cur = cur,
            preview = listOf("Customer: ${w3.customerName}") + lines,
            discountMinor = breakdown.discountMinor,
        )
    }

    // A quote is sent without any advance; an order carries the amount paid now, converted in the
    // same currency, and shows it in the preview.
    private suspend fun createDoc(
        w: Work,
        kind: DocKind,
        lines: List<Map<String, Any?>>,
        cur: String,
        preview: List<String>,
        discountMinor: Long = 0L,
    ): List<AgentMessage> {
        val advance = w.intent.paidMajor?.let { toMinor(it, cur) } ?: 0L
        return if (kind == DocKind.QUOTE) {
            submit(
                "create_quick_quote",
                mapOf("customerId" to w.customerId, "lines" to lines, "currency" to cur, "discountMinor" to discountMinor),
                title = "নতুন কোটেশন / New quotation",
                preview = preview,
            )
        } else {
            submit(
                "create_quick_order",
                mapOf("customerId" to w.customerId, "lines" to lines, "currency" to cur, "discountMinor" to discountMinor, "advanceMinor" to advance, "notes" to "ANGU Agent"),
                title = "নতুন অর্ডার / New order (sale)",
                preview = preview + ("Paid now / জমা: ${MoneyFormat.format(advance, cur)}"),
            )
        }
    }

    // Returns the order already on the work, or an exact ORD-number match, or else the named
    // customer's newest non-cancelled order, picked by the highest id.
    private suspend fun resolveOrderForCustomer(w: Work): Long? {
        w.orderId?.let { return it }
        // Active order of a resolved/named customer, or by document number.
        val data = registry.execute("list_orders")
        val orders = ((data as? ToolResult.Success)?.data?.get("orders")
            as? List<Map<String, Any?>>).orEmpty()
        if (w.intent.docNumber != null && w.intent.docNumber.startsWith("ORD")) {
            return (orders.firstOrNull { it["number"] == w.intent.docNumber }?.get("id") as? Number)?.toLong()
        }
        // The messages are discarded here, but `resolveCustomer` may still have stored a question
        // or `lastPendingWork`; `pendingOrNotFound` runs it again to show them.
        val (rw, _) = resolveCustomer(w)
        rw?.customerId?.let { cid ->
            pending = null
            return (
                orders
                    .filter { (it["customerId"] as? Number)?.toLong() == cid && it["status"] != "CANCELLED" }
                    .maxByOrNull { (it["id"] as Number).toLong() }
                    ?.get("id") as? Number
                )?.toLong()
        }
        return null
    }

    // Asks for a customer or order when neither was given. Otherwise it shows the lookup's
    // question, or says that the found customer has no order.
    private suspend fun pendingOrNotFound(w: Work): List<AgentMessage> {
        if (w.intent.customerName == null && w.intent.docNumber == null) {
            return ask(w, Slot.CUSTOMER, "কোন কাস্টমার বা অর্ডার? / Which customer or order (ORD-00001)?")
        }
        val (rw, msgs) = resolveCustomer(w)
        val w2 = rw ?: return msgs
        return listOf(bot("${w2.customerName}-এর কোনো অর্ডার পাওয়া যায়নি / No order found."))
    }

    // ------------------------------------------------------------------
    // Plumbing
    // ------------------------------------------------------------------

    private suspend fun submit(
        toolName: String,
        params: Map<String, Any?>,
        title: String,
        preview: List<String>,
    ): List<AgentMessage> = when (val res = registry.execute(toolName, params)) {
        is ToolResult.PendingApproval ->
            listOf(previewMsg(title, preview, res.pendingAction.id))
        is ToolResult.Error -> listOf(bot("⚠️ ${res.message}"))
        is ToolResult.Success -> listOf(bot("✅ ${res.summary}"))
    }

    // The card and both buttons carry the same pending id, which the UI hands back to `confirm` or
    // `cancel`.
    private fun previewMsg(title: String, lines: List<String>, pendingId: String): AgentMessage =
        bot(
            "দেখে নিশ্চিত করুন / Please check and confirm:",
            AgentCard(title, lines, pendingId),
            actions = listOf(
                AgentAction("✅ Confirm", ActionType.CONFIRM, pendingId),
                AgentAction("✖ Cancel", ActionType.CANCEL, pendingId),
            ),
        )

    // Any result other than success collapses to null, so callers treat tool errors and approval
    // requests the same way as missing data.
    private suspend fun tool(name: String, params: Map<String, Any?>): Map<String, Any?>? =
        (registry.execute(name, params) as? ToolResult.Success)?.data

    // Rounds half-up to the currency's minor units. A conversion that throws or a negative result
    // becomes null; zero is allowed.
    private fun toMinor(major: BigDecimal, cur: String): Long? =
        runCatching { MoneyFormat.majorToMinorHalfUp(major, cur) }.getOrNull()?.takeIf { it >= 0 }

    // The payment id is left-padded to five digits, so 42 becomes RCPT-00042. Unlisted tools show
    // their raw key=value data.
    private fun describeSuccess(tool: String, d: Map<String, Any?>): String = when (tool) {
        "create_quick_order" -> "Order ${d["number"]} · Total ${d["totalText"]} · Due ${d["dueText"]}"
        "create_quick_quote" -> "Quotation ${d["number"]} · Total ${d["totalText"]}"
        "record_customer_payment" -> "Payment saved (receipt RCPT-${"${d["paymentId"]}".padStart(5, '0')})"
        "convert_quote_one_tap" -> "Order ${d["number"]}"
        "schedule_delivery_remaining" -> "Delivery ${d["number"]}"
        "update_delivery_status" -> "Delivery ${d["status"]}"
        "create_task" -> "Reminder saved: ${d["title"]}"
        "add_customer" -> "Customer ${d["name"]}"
        else -> d.entries.joinToString { "${it.key}=${it.value}" }
    }

    // A button is added only when the success data carries the matching id; other tools get none.
    private fun openActions(tool: String, d: Map<String, Any?>): List<AgentAction> = when (tool) {
        "create_quick_order", "convert_quote_one_tap" ->
            listOfNotNull(d["orderId"]?.let { AgentAction("Open order / Invoice", ActionType.OPEN, "orders/$it") })
        "record_customer_payment" ->
            listOfNotNull(d["orderId"]?.let { AgentAction("Open order", ActionType.OPEN, "orders/$it") })
        "create_quick_quote" ->
            listOfNotNull(d["quotationId"]?.let { AgentAction("Open quotation", ActionType.OPEN, "quotations/$it") })
        "schedule_delivery_remaining" ->
            listOfNotNull(d["deliveryId"]?.let { AgentAction("Open delivery", ActionType.OPEN, "deliveries/$it") })
        "add_customer" ->
            listOfNotNull(d["customerId"]?.let { AgentAction("Open customer", ActionType.OPEN, "customers/$it") })
        else -> emptyList()
    }

    // Lines for the summary card: counts for today and tomorrow, sales and collections per
    // currency, and dues and tasks.
    private fun digestLines(d: ReminderDigest): List<String> {
        val sales = MoneyFormat.formatTotals(d.today.salesByCurrency)
        return listOf(
            "🚚 Deliveries today: ${d.deliveriesToday.size} · tomorrow: ${d.deliveriesTomorrow.size}",
            "🔧 Installations today: ${d.installationsToday.size} · tomorrow: ${d.installationsTomorrow.size}",
            "💰 Sales today: $sales (${d.today.orderCount} orders)",
            "💵 Collected today: ${MoneyFormat.formatTotals(d.today.collectedByCurrency)}",
            "📒 Dues: ${d.dues.size} · ${d.dueTotalsText()}",
            "✅ Tasks due: ${d.tasksDue.size}",
        )
    }

    // Public, so callers can show the same help and examples outside a conversation turn.
    fun help(): AgentMessage = bot(
        "আমি ANGU Agent (offline)। বাংলা / Banglish / English-এ লিখুন। লেখা কাজ (save) আগে প্রিভিউ দেখাবো, আপনি Confirm চাপলে তবেই সেভ হবে।",
        actions = examples(),
    )

    // Each example's label is also the text it sends, so tapping one runs it through `handle` as
    // if typed.
    fun examples(): List<AgentAction> = listOf(
        "aajker bikri koto", "kal delivery ke ke", "Rahim er baki koto",
        "Rahim ke 500 taka baki", "porda 10 ft x 8 ft 120 taka sqft",
        "notun quote", "sob baki", "today's summary",
    ).map { AgentAction(it, ActionType.SEND, it) }

    // Every reply this class builds comes through here, marked as not from the user.
    private fun bot(
        text: String,
        card: AgentCard? = null,
        actions: List<AgentAction> = emptyList(),
    ): AgentMessage = AgentMessage(fromUser = false, text = text, card = card, actions = actions)

}
