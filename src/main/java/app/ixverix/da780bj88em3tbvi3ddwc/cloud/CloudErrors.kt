/*
 * Turns a failed backend response into a CloudResult.Fail and converts server timestamps to epoch
 * millis for the row parsers.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** PostgREST/PostgreSQL error bodies ({code,message,...}) → a [CloudResult.Fail]: the classified
 *  kind plus the message truncated to 60 chars, nothing, or the HTTP status as the code. */
object CloudErrors {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(status: Int, body: String): CloudResult.Fail {
        // A body that is not a JSON object, such as an empty string, HTML or an array, yields
        // null, so every field below falls back to empty or null instead of throwing.
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        val code    = obj.str("code") ?: ""
        val message = obj.str("message")?.take(60) ?: ""
        // statusCode is read as text, so both 413 and "413" in the body parse to 413.
        val apiCode = obj.str("statusCode")?.toIntOrNull()
        // The first match wins, so order sets precedence. A 401 carrying code 23505 is AUTH, not
        // CONFLICT. A 400 with an empty code falls through to SERVER with "400".
        val error = when {
            status == 401 || code == "PGRST301" || code == "PGRST303" || code == "28000" ->
                CloudError.AUTH to message
            status == 413 || apiCode == 413  -> CloudError.TOO_LARGE to null
            code == "42501" || status == 403 || apiCode == 403 -> CloudError.FORBIDDEN to message
            code == "P0001" || code == "22023"               -> CloudError.RULE to message
            status == 409 || code == "23505" || apiCode == 409 -> CloudError.CONFLICT to message
            status == 404 || apiCode == 404 -> CloudError.NOT_FOUND to null
            status == 400 && code.isNotEmpty() -> CloudError.RULE to message
            else -> CloudError.SERVER to status.toString()
        }
        return CloudResult.Fail(error.first, error.second ?: "")
    }

    /**
     * Values that are objects or arrays give null instead of throwing.
     */
    private fun JsonObject?.str(key: String): String? = this?.get(key)
        ?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }

    /** Parse an ISO-8601 timestamp (a space instead of `T` is accepted) → epoch millis, or null. */
    fun time(value: String?): Long? = value?.let {
        // A timestamp with no zone offset fails OffsetDateTime.parse and gives null.
        runCatching { OffsetDateTime.parse(it.replace(' ', 'T')).toInstant().toEpochMilli() }.getOrNull()
    }
}
