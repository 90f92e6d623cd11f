/*
 * Talks to Supabase Auth, Storage and RPC endpoints by building JSON bodies with org.json and
 * sending them through an HttpTransport. Every request gets its headers from headers(), then goes
 * to call(), which joins the path onto baseUrl and turns any non-2xx status into a CloudException.
 * The auth methods turn a token response into a Session through parseSession. The storage and RPC
 * methods send that Session's access token, so they need a Session from an earlier sign-in,
 * sign-up or refresh.
 */
package com.renvato.angu.cloud

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal hand-rolled Supabase REST client built on org.json (no client library).
 *
 * Sends the public [publishableKey] and, when signed in, the user's own access token.
 * Server error bodies are reduced to their message field, or "HTTP <code>" when none is given.
 */
class SupabaseClient(
    private val baseUrl: String,                 // e.g. https://xyz.supabase.co
    private val publishableKey: String,          // sb_publishable_...
    private val transport: HttpTransport = UrlConnectionTransport,
) {
    /**
     * Only an https base URL with a non-blank key counts as configured, so a plain http URL
     * returns false.
     */
    fun isConfigured(): Boolean =
        baseUrl.startsWith("https://") && publishableKey.isNotBlank()

    /**
     * The apikey header is always sent and Authorization only with a token; storage uploads pass
     * json = false so they can set their own Content-Type.
     */
    private fun headers(token: String? = null, json: Boolean = true): Map<String, String> = buildMap {
        put("apikey", publishableKey)
        if (token != null) put("Authorization", "Bearer $token")
        if (json) put("Content-Type", "application/json")
    }

    private fun call(method: String, path: String, headers: Map<String, String>, body: ByteArray?): ByteArray {
        val (code, bytes) = transport.request(method, baseUrl.trimEnd('/') + path, headers, body)
        // The message is the first non-blank of msg, error_description, message and error. A
        // non-JSON body or all-blank fields gives for example "HTTP 502", and the status code
        // travels with it.
        if (code !in 200..299) {
            val detail = runCatching {
                val o = JSONObject(String(bytes, Charsets.UTF_8))
                o.optString("msg").ifBlank { o.optString("error_description") }
                    .ifBlank { o.optString("message") }.ifBlank { o.optString("error") }
            }.getOrNull().orEmpty().ifBlank { "HTTP $code" }
            throw CloudException(detail, code)
        }
        return bytes
    }

    private fun parseSession(o: JSONObject, fallbackEmail: String): Session {
        // A response without an access token carries no session yet: the email still needs confirming.
        val user = o.optJSONObject("user") ?: JSONObject()
        val access = o.optString("access_token").ifBlank { throw CloudException("CONFIRM_EMAIL") }
        val refresh = o.optString("refresh_token")
        // The absolute expires_at is preferred; otherwise expires_in (default 3600) is added to
        // the current epoch second, so expires_in 600 at second 1000 gives 1600.
        val expiresAt = o.optLong("expires_at", System.currentTimeMillis() / 1000 + o.optLong("expires_in", 3600))
        return Session(
            accessToken = access,
            refreshToken = refresh,
            expiresAtEpochSec = expiresAt,
            userId = user.optString(""),
            email = user.optString("email", fallbackEmail),
        )
    }

    fun signUp(email: String, password: String): Session {
        val body = JSONObject().put("email", email).put("password", password).toString().toByteArray()
        val o = JSONObject(String(call("POST", "/auth/v1/signup", headers(), body), Charsets.UTF_8))
        if (!o.has("access_token")) throw CloudException("CONFIRM_EMAIL") // no session until the email is confirmed
        return parseSession(o, email)
    }

    fun signIn(email: String, password: String): Session {
        val body = JSONObject().put("email", email).put("password", password).toString().toByteArray()
        val o = JSONObject(String(call("POST", "/auth/v1/token?grant_type=password", headers(), body), Charsets.UTF_8))
        return parseSession(o, email)
    }

    fun refresh(session: Session): Session {
        val body = JSONObject().put("refresh_token", session.refreshToken).toString().toByteArray()
        val o = JSONObject(String(call("POST", "/auth/v1/token?grant_type=refresh_token", headers(), body), Charsets.UTF_8))
        // The refreshed session keeps the old email when the response carries no user email.
        return parseSession(o, session.email)
    }

    /** Asks Auth to email a password-reset link. Throws [CloudException] on failure. */
    fun sendPasswordReset(email: String) {
        call(
            "POST", "/auth/v1/recover", headers(),
            JSONObject().put("email", email).toString().toByteArray(),
        )
    }

    /**
     * Any failure of the logout request is discarded. The empty body still makes the transport
     * open an output stream for the POST.
     */
    fun signOut(session: Session) { runCatching { call("POST", "/auth/v1/logout", headers(session.accessToken), ByteArray(0)) } }

    // ---- Storage ----
    private fun enc(path: String) = path.split('/').joinToString("/") {
        // URLEncoder turns a space into "+" and a literal plus into %2B, so only spaces become
        // %20; splitting on '/' keeps slashes literal, so "a b/c+d" becomes "a%20b/c%2Bd".
        URLEncoder.encode(it, "UTF-8").replace("+", "%20")
    }

    fun upload(session: Session, bucket: String, path: String, bytes: ByteArray, contentType: String) {
        // Later entries win in the map sum, and x-upsert true lets the upload overwrite an
        // existing object at the same path.
        val h = headers(session.accessToken, json = false) + mapOf("Content-Type" to contentType, "x-upsert" to "true")
        call("POST", "/storage/v1/object/$bucket/${enc(path)}", h, bytes)
    }

    /** Returns the object bytes, or null if it doesn't exist. */
    fun download(session: Session, bucket: String, path: String): ByteArray? = try {
        call("GET", "/storage/v1/object/authenticated/$bucket/${enc(path)}", headers(session.accessToken, json = false), null)
    } catch (e: CloudException) {
        // Both 400 and 404 are read as a missing object; every other error is rethrown.
        if (e.httpCode == 400 || e.httpCode == 404) null else throw e
    }

    fun list(session: Session, bucket: String, prefix: String): List<String> {
        // One call returns at most 1000 entries under the prefix, and entries with a blank name
        // are dropped.
        val body = JSONObject().put("prefix", prefix).put("limit", 1000).toString().toByteArray()
        val arr = JSONArray(String(call("POST", "/storage/v1/object/list/$bucket", headers(session.accessToken), body), Charsets.UTF_8))
        return (0 until arr.length()).map { arr.getJSONObject(it).optString("name") }
            .filter { it.isNotBlank() }
    }

    fun delete(session: Session, bucket: String, paths: List<String>) {
        // An empty list sends no request.
        if (paths.isEmpty()) return
        val body = JSONObject().put("prefixes", JSONArray(paths)).toString().toByteArray()
        call("DELETE", "/storage/v1/object/$bucket", headers(session.accessToken), body)
    }

    // ---- RPC ----
    fun rpc(session: Session, fn: String) {
        // The function is called with an empty JSON argument object, and its response body is
        // ignored.
        call("POST", "/rest/v1/rpc/$fn", headers(session.accessToken), "{}".toByteArray())
    }
}
