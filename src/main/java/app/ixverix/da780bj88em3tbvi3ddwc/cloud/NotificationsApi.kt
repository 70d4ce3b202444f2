/*
 * Wraps the notification endpoints of the backend set in SupabaseConfig behind suspend functions
 * that return CloudResult values instead of throwing. Every public method goes through rpc, which
 * POSTs to a named function, or rows, which GETs a table path. Both of these funnel into call.
 * call checks the configuration, attaches the anon key and bearer token, and maps HTTP statuses
 * and exceptions to CloudError values. The token comes from the injected tokenProvider, which is
 * asked for a cached token first and a refreshed one only after a 401.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.SupabaseConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class NotificationsApi(
    private val tokenProvider: suspend (refresh: Boolean) -> String?,
    private val baseUrl: String = SupabaseConfig.url,
    private val anonKey: String = SupabaseConfig.anonKey,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The client is built on the first request, so constructing the class opens nothing. Timeouts
     * are in milliseconds: 15 s to connect and 30 s per socket read.
     */
    private val client by lazy {
        HttpClient(Android) {
            engine {
                connectTimeout = 15_000
                socketTimeout = 30_000
            }
            // Non-2xx responses come back as values rather than exceptions, so call can read the
            // status and body itself.
            expectSuccess = false
        }
    }

    /**
     * This needs a non-blank anon key and an https base URL. When it is false, call fails with
     * NOT_CONFIGURED before any token is requested.
     */
    val configured: Boolean
        get() = anonKey.isNotBlank() && baseUrl.startsWith("https://")

    /**
     * Both headers go on every request: the anon key for the project and the bearer token for the
     * user.
     */
    private fun HttpRequestBuilder.auth(token: String) {
        header("apikey", anonKey)
        header("Authorization", "Bearer $token")
    }

    /** Runs the request; on a first 401 it retries once with a refreshed token. */
    private suspend fun call(
        block: suspend (HttpClient, String) -> HttpResponse,
    ): CloudResult<String> {
        if (!configured) return CloudResult.Fail(CloudError.NOT_CONFIGURED)
        return try {
            // Attempt 0 asks tokenProvider(false) and attempt 1 asks tokenProvider(true). A null
            // token at either point fails with AUTH.
            repeat(2) { attempt ->
                val token = tokenProvider(attempt > 0) ?: return CloudResult.Fail(CloudError.AUTH)
                val response = block(client, token)
                // Returning from the lambda ends only this iteration, so a first 401 moves on to
                // attempt 1 with a fresh token. A 401 on attempt 1 falls through to
                // CloudErrors.parse.
                if (response.status.value == 401 && attempt == 0) return@repeat
                val text = response.bodyAsText()
                when {
                    response.status.value in 200..299 -> return CloudResult.Ok(text)
                    else -> return CloudErrors.parse(response.status.value, text)
                }
            }
            CloudResult.Fail(CloudError.AUTH)
        } catch (e: IOException) {
            CloudResult.Fail(CloudError.OFFLINE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception becomes SERVER, tagged only with the exception's simple class
            // name.
            CloudResult.Fail(CloudError.SERVER, e.javaClass.simpleName)
        }
    }

    private suspend fun rpc(name: String, args: JsonObject): CloudResult<String> = call { http, token ->
        http.prepareRequest {
            method = HttpMethod.Post
            url("$baseUrl/rest/v1/rpc/$name")
            auth(token)
            contentType(ContentType.Application.Json)
            setBody(args.toString())
        }.execute()
    }

    private suspend fun rows(path: String): CloudResult<JsonArray> = when (
        val r = call { http, token ->
            http.prepareRequest {
                method = HttpMethod.Get
                url("$baseUrl/rest/v1/$path")
                auth(token)
            }.execute()
        }
    ) {
        is CloudResult.Ok -> CloudResult.Ok(
            runCatching { json.parseToJsonElement(r.value).jsonArray }.getOrElse { JsonArray(emptyList()) },
        )
        is CloudResult.Fail -> r
    }

    suspend fun requestWelcome(): CloudResult<Unit> = when (val r = rpc("request_welcome", JsonObject(emptyMap()))) {
        is CloudResult.Ok -> CloudResult.Ok(Unit)
        is CloudResult.Fail -> r
    }

    suspend fun recordSignIn(deviceHash: String, deviceLabel: String): CloudResult<Unit> = when (
        val r = rpc(
            "record_signin",
            buildJsonObject {
                put("p_device_hash", deviceHash)
                // A label longer than 60 characters is cut to its first 60.
                put("p_device_label", deviceLabel.take(60))
            },
        )
    ) {
        is CloudResult.Ok -> CloudResult.Ok(Unit)
        is CloudResult.Fail -> r
    }

    /**
     * The query returns the newest rows first, at most limit of them, and NotifyRows.inbox maps
     * each row object.
     */
    suspend fun inbox(limit: Int = 100): CloudResult<List<InboxItem>> = when (
        val r = rows(
            "notifications?select=id,category,kind,title,body,created_at,read_at"
                + "&order=created_at.desc&limit=$limit",
        )
    ) {
        is CloudResult.Ok -> CloudResult.Ok(r.value.map { NotifyRows.inbox(it.jsonObject) })
        is CloudResult.Fail -> r
    }

    suspend fun markAllRead(): CloudResult<Unit> = when (val r = rpc("mark_notifications_read", JsonObject(emptyMap()))) {
        is CloudResult.Ok -> CloudResult.Ok(Unit)
        is CloudResult.Fail -> r
    }

    suspend fun prefs(): CloudResult<NotificationPrefs> = when (
        val r = rows("notification_prefs?select=*&limit=1")
    ) {
        is CloudResult.Ok -> CloudResult.Ok(NotifyRows.prefs(r.value.firstOrNull()?.jsonObject))
        is CloudResult.Fail -> r
    }

    suspend fun savePrefs(userId: String, p: NotificationPrefs): CloudResult<Unit> = when (
        val r = call { http, token ->
            http.prepareRequest {
                method = HttpMethod.Post
                // on_conflict=user_id together with merge-duplicates turns the POST into an upsert
                // on user_id. return=minimal asks for no body, and the Ok text is discarded
                // anyway.
                url("$baseUrl/rest/v1/notification_prefs?on_conflict=user_id")
                auth(token)
                header("Prefer", "resolution=merge-duplicates,return=minimal")
                contentType(ContentType.Application.Json)
                setBody(NotifyRows.prefsJson(userId, p).toString())
            }.execute()
        }
    ) {
        is CloudResult.Ok -> CloudResult.Ok(Unit)
        is CloudResult.Fail -> r
    }

    suspend fun setReminderSchedule(slots: List<ReminderSlot>): CloudResult<Unit> = when (
        val r = rpc("set_reminder_schedule", buildJsonObject { put("p_rows", NotifyRows.slotsJson(slots)) })
    ) {
        is CloudResult.Ok -> CloudResult.Ok(Unit)
        is CloudResult.Fail -> r
    }
}
