/*
 * Turns GoTrue auth response bodies into typed outcomes. parse sorts a failed response into an
 * IdError. session builds an IdSession from a token reply, and signUp tries session first before
 * looking at the user object. Parsing is lenient throughout: bad JSON or missing fields give null,
 * SERVER or a default instead of throwing.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Maps GoTrue auth response bodies to [IdError], [IdSession] and sign-up results. */
object GoTrueErrors {

    private val json = Json { ignoreUnknownKeys = true }

    fun parse(status: Int, body: String): IdError {
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        fun field(name: String): String? = runCatching {
            obj?.get(name)?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        // error_code wins. A "code" field counts only if it has a letter, so a numeric status like
        // "400" falls through to "error". For example, {"code":"400","error":"invalid_grant"}
        // yields "invalid_grant".
        val code = (field("error_code") ?: field("code")?.takeIf { c -> c.any { it.isLetter() } } ?: field("error").orEmpty())
            .lowercase()
        val msg = (field("msg") ?: field("message") ?: field("error_description").orEmpty()).lowercase()
        // Branches are checked in order and the first match wins. For example, status 429 with
        // code "weak_password" returns RATE_LIMITED, because the rate-limit check comes first.
        return when {
            code == "invalid_credentials" || "invalid login credentials" in msg -> IdError.INVALID_CREDENTIALS
            code == "email_not_confirmed" || "email not confirmed" in msg -> IdError.EMAIL_NOT_CONFIRMED
            code == "user_already_exists" || code == "email_exists" || "already registered" in msg -> IdError.USER_EXISTS
            code == "otp_expired" || code == "otp_disabled" || "token has expired" in msg
                || ("invalid" in msg && "otp" in msg) -> IdError.CODE_INVALID
            code.startsWith("over_") || status == 429 -> IdError.RATE_LIMITED
            code == "weak_password" || "password should" in msg -> IdError.WEAK_PASSWORD
            code == "same_password" -> IdError.SAME_PASSWORD
            code == "reauthentication_needed" || code == "reauthentication_not_valid" -> IdError.REAUTH_NEEDED
            code == "transfer_ownership_first" -> IdError.TRANSFER_OWNERSHIP_FIRST
            code in setOf("session_not_found", "refresh_token_not_found",
                "refresh_token_already_used", "user_not_found", "bad_jwt", "session_expired")
                || "refresh token" in msg -> IdError.SESSION_GONE
            // Any 401 or 403 not matched above counts as a lost session. Other unmatched responses
            // become SERVER.
            status == 401 || status == 403 -> IdError.SESSION_GONE
            else -> IdError.SERVER
        }
    }

    // An empty identities list means the address is already registered.
    fun signUp(body: String, now: Long = System.currentTimeMillis()): IdResult<SignUpReply> {
        // A reply that carries tokens means sign-up finished at once with a live session.
        session(body, now)?.let { return IdResult.Ok(SignUpReply.Session(it)) }
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return IdResult.Fail(IdError.SERVER)
        // The user may be nested under "user" or be the top-level object itself.
        val user = (obj["user"] as? JsonObject) ?: obj
        if (user["id"] == null) return IdResult.Fail(IdError.SERVER)
        val identities = runCatching { user["identities"]?.jsonArray }.getOrNull()
        // Only an explicit empty array signals USER_EXISTS. A missing or non-array identities
        // field is treated as a new account.
        if (identities != null && identities.isEmpty()) return IdResult.Fail(IdError.USER_EXISTS)
        return IdResult.Ok(SignUpReply.CodeSent)
    }

    /**
     * Any exception while parsing is caught and gives null, the same as the early returns for
     * missing tokens or user.
     */
    fun session(body: String, now: Long = System.currentTimeMillis()): IdSession? = runCatching {
        val obj = json.parseToJsonElement(body).jsonObject
        val access = obj["access_token"]?.jsonPrimitive?.contentOrNull ?: return null
        val refresh = obj["refresh_token"]?.jsonPrimitive?.contentOrNull ?: return null
        val expiresIn = obj["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600L
        // expires_at is in seconds and is scaled to milliseconds. Otherwise expires_in seconds
        // (default 3600) is added to now: now=1000 and expires_in=60 give 61000.
        val expiresAt = obj["expires_at"]?.jsonPrimitive?.longOrNull?.times(1000)
            ?: (now + expiresIn * 1000)
        val user = obj["user"]?.jsonObject ?: return null
        userSession(user, access, refresh, expiresAt)
    }.getOrNull()

    /**
     * Only a missing id rejects the user. Email, full_name and phone fall back to empty strings.
     */
    private fun userSession(user: JsonObject, access: String, refresh: String, expiresAt: Long): IdSession? {
        val id = user["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val meta = user["user_metadata"] as? JsonObject
        return IdSession(
            userId = id,
            email = user["email"]?.jsonPrimitive?.contentOrNull ?: "",
            accessToken = access,
            refreshToken = refresh,
            expiresAt = expiresAt,
            fullName = meta?.get("full_name")?.jsonPrimitive?.contentOrNull ?: "",
            phone = meta?.get("phone")?.jsonPrimitive?.contentOrNull ?: "",
        )
    }
}
