/*
 * Implements the identity provider over the Supabase GoTrue REST endpoints. Each public operation
 * builds one HTTP request with its JSON body and hands it to call, which checks configuration,
 * runs the request, and turns the status and body into an IdResult. Operations that return a
 * session pass through sessionOf. Operations with no useful reply return Unit. Every request
 * shares one lazily built client and the same apikey header, and operations acting for a signed-in
 * user also send a bearer token.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * [IdentityProvider] backed by Supabase GoTrue. Auth is a plain JSON REST
 * surface, driven here through Ktor.
 *
 * While the anon key is unset (or the base URL is not https) every call
 * short-circuits to [IdError.NOT_CONFIGURED] without touching the network.
 */
class SupabaseIdentity(
    private val baseUrl: String = SupabaseConfig.url,
    private val anonKey: String = SupabaseConfig.anonKey,
) : IdentityProvider {

    /**
     * Built only on first use, and call checks configuration first, so an unconfigured instance
     * never creates the client. Timeouts are in milliseconds: 15 s to connect and 20 s between
     * socket reads.
     */
    private val client by lazy {
        HttpClient(Android) {
            engine { connectTimeout = 15_000; socketTimeout = 20_000 }
            expectSuccess = false   // we classify non-2xx ourselves via GoTrueErrors
        }
    }

    override val configured: Boolean
        get() = anonKey.isNotBlank() && baseUrl.startsWith("https://")

    /**
     * Every request carries the apikey header. Authorization is added only when a token is given,
     * so anonymous endpoints like sign-in send no bearer.
     */
    private fun HttpRequestBuilder.common(token: String? = null) {
        header("apikey", anonKey)
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
    }

    /** Run a request block, mapping transport failures + classifying the response.
     *  [ok] turns a 2xx body into the success value; 4xx/5xx is classified to an
     *  [IdError]. Only cancellation is rethrown. */
    private suspend fun <T> call(
        block: suspend () -> HttpResponse,
        ok: (String) -> IdResult<T>,
    ): IdResult<T> {
        // Checked before block runs, so no request is built and no client is created when
        // unconfigured.
        if (!configured) return IdResult.Fail(IdError.NOT_CONFIGURED)
        return try {
            val resp = block()
            // The body is read on both paths because the error parser needs it as well as the
            // success handler.
            val text = resp.bodyAsText()
            // For example, 204 reaches ok with the body text, while 401 or 500 goes to
            // GoTrueErrors.parse with its status code.
            if (resp.status.value in 200..299) ok(text)
            else IdResult.Fail(GoTrueErrors.parse(resp.status.value, text))
        } catch (e: IOException) {
            // This catch comes before the general Exception catch, so transport I/O failures
            // report OFFLINE rather than SERVER.
            IdResult.Fail(IdError.OFFLINE)
        } catch (e: Exception) {
            // CancellationException (structured-concurrency cancel) must reach the
            // caller, not be swallowed as a fake "server error".
            if (e is CancellationException) throw e
            IdResult.Fail(IdError.SERVER)
        }
    }

    /**
     * The URL is plain concatenation, so path must begin with "/". The JSON object is sent as a
     * string with an explicit JSON content type.
     */
    private suspend fun postJson(path: String, body: JsonObject, token: String? = null) =
        client.post("$baseUrl$path") {
            common(token)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }

    /**
     * A 2xx body that GoTrueErrors.session cannot read as a session is still reported as a SERVER
     * failure.
     */
    private fun sessionOf(body: String): IdResult<IdSession> {
        val s = GoTrueErrors.session(body)
        return if (s != null) IdResult.Ok(s) else IdResult.Fail(IdError.SERVER)
    }

    /**
     * Full name and phone go in a nested "data" object. The reply is parsed as a SignUpReply, not
     * as a session.
     */
    override suspend fun signUp(
        email: String, password: String, fullName: String, phone: String,
    ): IdResult<SignUpReply> = call(
        block = {
            postJson("/auth/v1/signup", buildJsonObject {
                put("email", email)
                put("password", password)
                putJsonObject("data") { put("full_name", fullName); put("phone", phone) }
            })
        },
        ok = { GoTrueErrors.signUp(it) },
    )

    override suspend fun verifySignup(email: String, code: String): IdResult<IdSession> =
        verify("email", email, code)

    override suspend fun verifyRecovery(email: String, code: String): IdResult<IdSession> =
        verify("recovery", email, code)

    /**
     * Shared by both verify operations. Only the type string differs, and the code is sent under
     * the key "token".
     */
    private suspend fun verify(type: String, email: String, code: String): IdResult<IdSession> =
        call(
            block = {
                postJson("/auth/v1/verify", buildJsonObject {
                    put("type", type)
                    put("email", email)
                    put("token", code)
                })
            },
            ok = { sessionOf(it) },
        )

    /**
     * Any 2xx counts as success, and the body is ignored.
     */
    override suspend fun resendSignup(email: String): IdResult<Unit> = call(
        block = {
            postJson("/auth/v1/resend", buildJsonObject { put("type", "signup"); put("email", email) })
        },
        ok = { IdResult.Ok(Unit) },
    )

    override suspend fun signIn(email: String, password: String): IdResult<IdSession> = call(
        block = {
            postJson(
                "/auth/v1/token?grant_type=password",
                buildJsonObject { put("email", email); put("password", password) },
            )
        },
        ok = { sessionOf(it) },
    )

    /**
     * Sends no bearer header. The refresh token travels only in the JSON body.
     */
    override suspend fun refresh(refreshToken: String): IdResult<IdSession> = call(
        block = {
            postJson(
                "/auth/v1/token?grant_type=refresh_token",
                buildJsonObject { put("refresh_token", refreshToken) },
            )
        },
        ok = { sessionOf(it) },
    )

    override suspend fun sendRecovery(email: String): IdResult<Unit> = call(
        block = { postJson("/auth/v1/recover", buildJsonObject { put("email", email) }) },
        ok = { IdResult.Ok(Unit) },
    )

    /**
     * Uses PUT rather than postJson, and authorizes with the access token whose password is being
     * changed.
     */
    override suspend fun updatePassword(accessToken: String, password: String): IdResult<Unit> = call(
        block = {
            client.put("$baseUrl/auth/v1/user") {
                common(accessToken)
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("password", password) }.toString())
            }
        },
        ok = { IdResult.Ok(Unit) },
    )

    /**
     * Sends an empty JSON object as the body, with the scope given in the query string.
     */
    override suspend fun signOut(accessToken: String): IdResult<Unit> = call(
        block = { postJson("/auth/v1/logout?scope=local", buildJsonObject {}, accessToken) },
        ok = { IdResult.Ok(Unit) },
    )

    /**
     * Targets the functions path rather than the auth path, with the user's access token as
     * bearer.
     */
    override suspend fun deleteAccount(accessToken: String): IdResult<Unit> = call(
        block = { postJson("/functions/v1/delete-account", buildJsonObject {}, accessToken) },
        ok = { IdResult.Ok(Unit) },
    )

    /**
     * A GET with no body. Success discards the reply, so the result only shows whether the token
     * was accepted with a 2xx.
     */
    suspend fun user(accessToken: String): IdResult<Unit> = call(
        block = {
            client.get("$baseUrl/auth/v1/user") { common(accessToken) }
        },
        ok = { IdResult.Ok(Unit) },
    )
}
