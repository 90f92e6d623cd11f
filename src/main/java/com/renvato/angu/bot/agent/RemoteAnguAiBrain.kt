/*
 * Turns a free-text utterance into a ParsedIntent by posting it, with today's date, as JSON to a
 * remote server and mapping the JSON that comes back. parse builds the endpoint and request body
 * and hands them to the transport function. It then gives the reply text to fromJson. transport
 * can be replaced through the constructor, and httpPost is the default. fromJson keeps no state,
 * so it can also map JSON obtained some other way.
 */
package com.renvato.angu.bot.agent

import com.renvato.angu.domain.calc.LengthUnit
import com.renvato.angu.domain.calc.RateBasis

import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate

import org.json.JSONObject

/**
 * Agent brain backed by a user-configured ANGU AI model server.
 * The utterance is POSTed to `<baseUrl>/v1/agent/parse` and the JSON reply is
 * mapped to a [ParsedIntent]. Fails soft: any error, timeout, non-2xx reply or
 * unusable JSON returns null.
 *
 * HTTP sits behind the [transport] parameter, which defaults to a plain JDK POST.
 */
class RemoteAnguAiBrain(
    private val baseUrl: String,
    private val timeoutMs: Int = 6_000,
    private val transport: suspend (url: String, body: String, timeoutMs: Int) -> String? =
        { url, body, t -> httpPost(url, body, t) },
) : AgentBrain {

    override val label: String = "ANGU AI server"

    // Every failure on the way, whether from the transport or from JSON mapping, ends as null
    // rather than an exception.
    override suspend fun parse(text: String, today: LocalDate): ParsedIntent? {
        // Trailing slashes are trimmed, so a base ending in one or more slashes still yields
        // exactly one slash before v1/agent/parse.
        val url = baseUrl.trim().trimEnd('/') + "/v1/agent/parse"
        // Only http and https URLs go on; a blank base becomes just the path, fails this check and
        // returns null without any request.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return null
        // today is sent as LocalDate.toString(), the ISO yyyy-MM-dd form.
        val body = JSONObject().put("text", text).put("today", today.toString()).toString()
        // Transport exceptions, including timeouts thrown inside it, become null here, as does a
        // null reply.
        val resp = runCatching { transport(url, body, timeoutMs) }.getOrNull() ?: return null
        // A malformed reply throws in the JSONObject constructor, and any throw from fromJson is
        // caught here too.
        return runCatching { fromJson(JSONObject(resp), text) }.getOrNull()
    }

    companion object {
        /** Convert the model's JSON into a [ParsedIntent]; null if no usable intent. */
        fun fromJson(o: JSONObject, raw: String): ParsedIntent? {
            // Missing and whitespace-only fields both count as absent.
            fun JSONObject.strOrNull(k: String) = optString(k, "").takeIf { it.isNotBlank() }
            // An unparseable number gives null for that field only.
            fun JSONObject.decOrNull(k: String) =
                strOrNull(k)?.let { runCatching { BigDecimal(it) }.getOrNull() }
            // The name is upper-cased before lookup; a missing or unknown intent rejects the whole
            // reply.
            val intent = runCatching { IntentType.valueOf(o.getString("intent").uppercase()) }
                .getOrNull() ?: return null
            // Size numbers use the BigDecimal constructor directly, so a bad length, width, pieces
            // or rate throws and parse returns null. Unknown units or basis fall back to FT and
            // PER_SQFT, and pieces defaults to 1.
            val size = o.optJSONObject("size")?.let { s ->
                ParsedSize(
                    item = s.strOrNull("item"),
                    length = s.strOrNull("length")?.let(::BigDecimal),
                    lengthUnit = runCatching { LengthUnit.valueOf(s.optString("lengthUnit", "FT")) }
                        .getOrDefault(LengthUnit.FT),
                    width = s.strOrNull("width")?.let(::BigDecimal),
                    widthUnit = runCatching {
                        // A missing widthUnit inherits lengthUnit, but an invalid widthUnit falls
                        // back to FT, not to the length unit.
                        LengthUnit.valueOf(s.optString("widthUnit", s.optString("lengthUnit", "FT")))
                    }.getOrDefault(LengthUnit.FT),
                    pieces = BigDecimal(s.optString("pieces", "1").ifBlank { "1" }),
                    rateMajor = s.strOrNull("rate")?.let(::BigDecimal),
                    basis = runCatching { RateBasis.valueOf(s.optString("basis", "PER_SQFT")) }
                        .getOrDefault(RateBasis.PER_SQFT),
                )
            }
            return ParsedIntent(
                type = intent,
                customerName = o.strOrNull("customer"),
                amountMajor = o.decOrNull("amount"),
                currency = o.strOrNull("currency")?.uppercase(),
                date = o.strOrNull("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                time = o.strOrNull("time"),
                size = size,
                docKind = o.strOrNull("docKind")?.let {
                    // An unrecognised docKind drops only this field, not the intent.
                    runCatching { DocKind.valueOf(it.uppercase()) }.getOrNull()
                },
                description = o.strOrNull("description"),
                discountMajor = o.decOrNull("discount"),
                paidMajor = o.decOrNull("paid"),
                docNumber = o.strOrNull("docNumber")?.uppercase(),
                title = o.strOrNull("title"),
                raw = raw,
            )
        }

        /** Minimal JDK POST. Returns the body on a 2xx reply, otherwise null. */
        private fun httpPost(url: String, body: String, timeoutMs: Int): String? {
            // The cast holds because parse already limits the scheme to http or https.
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.requestMethod = "POST"
                c.connectTimeout = timeoutMs
                c.readTimeout = timeoutMs
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes the body as UTF-8.
                c.outputStream.use { it.write(body.toByteArray()) }
                // IO errors here propagate to the runCatching in parse.
                if (c.responseCode !in 200..299) return null
                return c.inputStream.bufferedReader().readText()
            } finally {
                // Runs on every exit, including the early null return and thrown errors.
                c.disconnect()
            }
        }
    }
}
