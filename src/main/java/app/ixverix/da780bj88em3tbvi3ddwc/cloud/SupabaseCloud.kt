/*
 * Implements the cloud repository over HTTP against Supabase's PostgREST tables, RPC endpoints and
 * Storage. Every call goes through send, which gets a bearer token, runs the request, retries once
 * on 401 with a forced token refresh, and turns the status or exception into a CloudResult. The
 * helpers rest, rpc and write wrap send for table reads, RPC posts and POST/PATCH writes. The
 * public methods build filter strings or JSON arguments, call those helpers and map rows into
 * model objects through CloudRows. Multi-step methods such as householdSnapshot and getUserKeys
 * run their requests in sequence and return the first failure unchanged; the only state shared
 * across calls is the lazily built client.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudRows.long
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudRows.strings
import app.ixverix.da780bj88em3tbvi3ddwc.data.ServerEntitlement
import app.ixverix.da780bj88em3tbvi3ddwc.data.SupabaseConfig
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * [CloudRepository] over Supabase PostgREST, the RPCs (e.g. `push_change`) and
 * Storage, via a Ktor [HttpClient].
 *
 * It owns the wire calls, 401 → refresh-once, and error classification (see
 * [CloudErrors]). Failures come back as a [CloudResult]; only cancellation is
 * rethrown. Tokens are supplied by [tokenProvider].
 */
class SupabaseCloud(
    private val tokenProvider: suspend (forceRefresh: Boolean) -> String?,
    private val baseUrl: String = SupabaseConfig.url,
    internal val anonKey: String = SupabaseConfig.anonKey,
) : CloudRepository {

    /**
     * ignoreUnknownKeys lets KdfParams decode from a row that carries extra fields, and
     * encodeDefaults makes keysJson write KdfParams fields even when they hold default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The client is built on the first request. expectSuccess = false keeps Ktor from throwing on
     * non-2xx replies, so send can read the status itself to handle the 401 retry and parse the
     * error.
     */
    private val client by lazy {
        HttpClient(Android) {
            expectSuccess = false
            engine {
                // Both values are milliseconds: 15 s to connect and 30 s of socket inactivity.
                connectTimeout = 15_000
                socketTimeout = 30_000
            }
        }
    }

    /**
     * When the anon key is blank or the URL is not https, send returns NOT_CONFIGURED before
     * asking for a token or touching the network.
     */
    override val configured: Boolean get() = anonKey.isNotBlank() && baseUrl.startsWith("https://")

    /**
     * Form-encodes values spliced into PostgREST filters so an `&` or `=` in an id cannot end or
     * split the query parameter; a space becomes `+`.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Run [block] with a bearer token, retrying once on 401 with a fresh token. */
    private suspend fun send(
        raw: Boolean = false,
        block: suspend (HttpClient, String) -> HttpResponse,
    ): CloudResult<Reply> {
        // The check comes first, so an unconfigured instance never calls tokenProvider.
        if (!configured) return CloudResult.Fail(CloudError.NOT_CONFIGURED)
        try {
            var attempt = 0
            while (true) {
                // On the first pass attempt is 0, so the provider is asked with forceRefresh =
                // false. After a 401 it is asked with true. A null token at either point ends the
                // call as AUTH.
                val token = tokenProvider(attempt > 0)
                    ?: return CloudResult.Fail(CloudError.AUTH)
                val resp = block(client, token)
                val status = resp.status.value
                // Only the first 401 is retried. With replies 401 then 200 the result is Ok. With
                // 401 then 401 the second reply falls through to CloudErrors.parse.
                if (status == 401 && attempt == 0) { attempt++; continue }
                return if (status in 200..299) {
                    // In raw mode the body is read as bytes and text is left empty; otherwise text
                    // is filled and bytes is null. Callers must read the field that matches the
                    // mode they asked for.
                    if (raw) CloudResult.Ok(Reply(status, "", resp.readRawBytes()))
                    else CloudResult.Ok(Reply(status, resp.bodyAsText(), null))
                } else CloudErrors.parse(status, resp.bodyAsText())
            }
        } catch (e: IOException) {
            // Connection and socket I/O failures, including those thrown while reading the body,
            // map to OFFLINE.
            return CloudResult.Fail(CloudError.OFFLINE)
        } catch (e: CancellationException) {
            // This catch sits ahead of the generic one so that coroutine cancellation propagates
            // instead of turning into a SERVER failure. Kotlin's CancellationException is this
            // same JVM class.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes SERVER, with the exception's simple class name as the
            // detail.
            return CloudResult.Fail(CloudError.SERVER, e::class.java.simpleName)
        }
    }

    /**
     * Holds a successful reply: the status code, plus either the text body or the raw bytes,
     * depending on how send read it.
     */
    private class Reply(val status: Int, val text: String, val bytes: ByteArray?)

    /**
     * Authenticated requests carry the project anon key as `apikey` and the user's token as the
     * bearer credential.
     */
    private fun HttpRequestBuilder.auth(token: String) {
        header("apikey", anonKey)
        header("Authorization", "Bearer $token")
    }

    // ── PostgREST ───────────────────────────────────────────────────────────────

    private suspend fun rest(pathAndQuery: String): CloudResult<JsonArray> {
        // Issues a GET on the `rest/v1` table path, with the filter and select already in
        // pathAndQuery.
        val res = send { c, t ->
            c.prepareGet("$baseUrl/rest/v1/$pathAndQuery") {
                auth(t)
            }.execute()
        }
        // A 2xx body that is not a JSON array becomes an empty array, so callers see "no rows"
        // rather than a failure.
        return when (res) {
            is CloudResult.Ok -> CloudResult.Ok(
                runCatching { json.parseToJsonElement(res.value.text).jsonArray }
                    .getOrElse { JsonArray(emptyList()) },
            )
            is CloudResult.Fail -> res
        }
    }

    /**
     * Calls a database function by POSTing args as its JSON body. The reply may be a scalar, an
     * object, an array or empty.
     */
    private suspend fun rpc(name: String, args: JsonObject): CloudResult<JsonElement> {
        return when (val res = send { c, t ->
            c.prepareRequest("$baseUrl/rest/v1/rpc/$name") {
                method = HttpMethod.Post
                auth(t)
                contentType(ContentType.Application.Json)
                setBody(args.toString())
            }.execute()
        }) {
            is CloudResult.Ok -> CloudResult.Ok(
                // Void-returning RPCs reply with an empty body; treat as JSON null.
                if (res.value.text.isBlank()) JsonNull
                else runCatching { json.parseToJsonElement(res.value.text) }.getOrElse { JsonNull },
            )
            is CloudResult.Fail -> res
        }
    }

    /**
     * Any method string other than "PATCH" is sent as POST. The prefer header is passed through
     * unchanged, and the body of a successful reply is ignored.
     */
    private suspend fun write(method: String, pathAndQuery: String, body: JsonElement, prefer: String): CloudResult<Unit> =
        when (val res = send { c, t ->
            c.prepareRequest("$baseUrl/rest/v1/$pathAndQuery") {
                this.method = if (method == "PATCH") HttpMethod.Patch else HttpMethod.Post
                auth(t)
                header("Prefer", prefer)
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }.execute()
        }) {
            is CloudResult.Ok -> CloudResult.Ok(Unit)
            is CloudResult.Fail -> res
        }

    // ── Identity / keys ─────────────────────────────────────────────────────────

    override suspend fun getUserKeys(): CloudResult<WrappedUserKeys?> {
        // The public key is fetched from `profiles`; keys without a `user_id`
        // count as absent (null).
        val uk = when (val res = rest("user_keys?select=*&limit=1")) {
            is CloudResult.Ok -> res.value.firstOrNull()?.jsonObject ?: return CloudResult.Ok(null)
            is CloudResult.Fail -> return res
        }
        // A user_keys row without a user_id is treated the same as no row at all: Ok(null).
        val uid = uk.strings("user_id") ?: return CloudResult.Ok(null)
        // The public key comes from the profile row whose id equals the keys' user_id.
        val profile = when (val res2 = rest("profiles?select=public_key&id=eq." + enc(uid))) {
            is CloudResult.Ok -> res2.value.firstOrNull()?.jsonObject
            is CloudResult.Fail -> return res2
        }
        // A missing profile row and a profile without public_key both fail as "no_public_key"
        // instead of returning partial keys.
        profile ?: return CloudResult.Fail(CloudError.SERVER, "no_public_key")
        val pub = profile.strings("public_key") ?: return CloudResult.Fail(CloudError.SERVER, "no_public_key")
        // A missing key field throws from `!!`, and a malformed kdf throws from decoding. Both are
        // caught here and reported as "bad_keys".
        return try {
            CloudResult.Ok(
                WrappedUserKeys(
                    wrappedByPassword = uk.strings("wrapped_by_password")!!,
                    wrappedByRecovery = uk.strings("wrapped_by_recovery")!!,
                    kdf = json.decodeFromJsonElement(KdfParams.serializer(), uk["kdf"]!!),
                    keyCheck = uk.strings("key_check")!!,
                    wrappedPrivateKey = uk.strings("wrapped_private_key")!!,
                    publicKey = pub,
                ),
            )
        } catch (e: Exception) {
            CloudResult.Fail(CloudError.SERVER, "bad_keys")
        }
    }

    /**
     * When userId is null, user_id is left out of the body. updateUserKeys relies on this because
     * it targets the row through a filter instead.
     */
    private fun keysJson(userId: String?, k: WrappedUserKeys) = buildJsonObject {
        userId?.let { put("user_id", it) }
        put("wrapped_by_password", k.wrappedByPassword)
        put("wrapped_by_recovery", k.wrappedByRecovery)
        put("kdf", json.encodeToJsonElement(KdfParams.serializer(), k.kdf))
        put("key_check", k.keyCheck)
        put("wrapped_private_key", k.wrappedPrivateKey)
    }

    /**
     * The profile row is written first. If that write fails, the method returns its failure and no
     * user_keys row is written.
     */
    override suspend fun createUserKeys(userId: String, keys: WrappedUserKeys, displayName: String): CloudResult<Unit> {
        // 1) profile row first.
        val profile = buildJsonObject {
            put("id", userId)
            // The display name is cut to its first 80 characters.
            put("display_name", displayName.take(80))
            put("public_key", keys.publicKey)
        }
        // `on_conflict=id` together with `resolution=merge-duplicates` turns the POST into an
        // upsert. A repeat call after a failed user_keys insert therefore updates the existing
        // profile instead of conflicting.
        write("POST", "profiles?on_conflict=id", profile, "resolution=merge-duplicates,return=minimal")
            .let { if (it is CloudResult.Fail) return it }
        // 2) wrapped keys row.
        return write("POST", "user_keys", keysJson(userId, keys), "return=minimal")
    }

    /**
     * The PATCH body adds updated_at as an ISO-8601 instant taken from the device clock. publicKey
     * is not sent, so the profile's public key is left as it was.
     */
    override suspend fun updateUserKeys(userId: String, keys: WrappedUserKeys): CloudResult<Unit> =
        write("PATCH", "user_keys?user_id=eq." + enc(userId),
            keysJson(null, keys).let { JsonObject(it + ("updated_at" to JsonPrimitive(Instant.now().toString()))) },
            "return=minimal")

    /**
     * Applies the same 80-character cut as createUserKeys.
     */
    override suspend fun updateDisplayName(userId: String, displayName: String): CloudResult<Unit> =
        write(
            "PATCH", "profiles?id=eq." + enc(userId),
            buildJsonObject { put("display_name", displayName.take(80)) },
            "return=minimal",
        )

    // ── Sync ────────────────────────────────────────────────────────────────────

    override suspend fun pull(afterSeq: Long, limit: Int): CloudResult<List<RemoteRecord>> =
        when (val res = rest("records?select=*&seq=gt.$afterSeq&order=seq.asc&limit=$limit")) {
            is CloudResult.Ok -> CloudResult.Ok(res.value.map { CloudRows.record(it.jsonObject) })
            is CloudResult.Fail -> res
        }

    /**
     * Pages through the ids of records that have a household, ordered by id. With offset 200 and
     * limit 100 it returns ids 201–300 in that order. Rows without an id are dropped.
     */
    override suspend fun householdRecordIds(offset: Int, limit: Int): CloudResult<List<String>> =
        when (val res = rest("records?select=id&household_id=not.is.null&order=id.asc&offset=$offset&limit=$limit")) {
            is CloudResult.Ok -> CloudResult.Ok(res.value.mapNotNull { it.jsonObject.strings("id") })
            is CloudResult.Fail -> res
        }

    /**
     * Maps each PushRequest field to the `p_`-prefixed parameter that push_change expects.
     */
    override suspend fun push(req: PushRequest): CloudResult<PushResponse> {
        val args = buildJsonObject {
            put("p_change_id", req.changeId)
            put("p_record_id", req.recordId)
            put("p_kind", req.kind)
            put("p_base_version", req.baseVersion)
            put("p_ciphertext", req.ciphertext)
            put("p_key_ref", req.keyRef)
            put("p_deleted", req.deleted)
            put("p_scope", req.scope)
            put("p_household_id", req.householdId)
            // sharedWith is sent as a JSON array of strings; an empty list becomes [].
            put("p_shared_with", JsonArray(req.sharedWith.map { JsonPrimitive(it) }))
            put("p_event_enc", req.eventEnc)
        }
        return when (val res = rpc("push_change", args)) {
            is CloudResult.Ok -> {
                // A reply that is not an object, including JsonNull from an empty body, fails as
                // "bad_reply".
                val obj = res.value as? JsonObject ?: return CloudResult.Fail(CloudError.SERVER, "bad_reply")
                CloudResult.Ok(CloudRows.push(obj))
            }
            is CloudResult.Fail -> res
        }
    }

    // ── Household ───────────────────────────────────────────────────────────────

    override suspend fun householdSnapshot(userId: String): CloudResult<HouseholdSnapshot> {
        // The time is captured once, so the entitlement check and checkedAt use the same instant.
        val nowMs = System.currentTimeMillis()
        // When no entitlement row comes back, the snapshot uses the FREE entitlement stamped with
        // nowMs.
        val ent = when (val res = rest("entitlements?select=plan,status,expires_at,is_test,product_id&limit=1")) {
            is CloudResult.Ok -> res.value.firstOrNull()?.jsonObject
                ?.let { CloudRows.entitlement(it, nowMs) }
                ?: ServerEntitlement.FREE.copy(checkedAt = nowMs)
            is CloudResult.Fail -> return res
        }
        // Member rows are fetched with no household filter. The caller's own row chooses the
        // household, and the list is filtered down to that household further below.
        val members = when (val res = rest("household_members?select=household_id,user_id,role,joined_at")) {
            is CloudResult.Ok -> res.value.map { it.jsonObject }
            is CloudResult.Fail -> return res
        }
        // If no row has a matching user_id, myHouseholdId is null and the snapshot carries no
        // household.
        val myHouseholdId = members.firstOrNull { it.strings("user_id") == userId }?.strings("household_id")
        // Invites are fetched before the household check, so they appear in every snapshot. A
        // non-array reply counts as none, and invite rows that fail to parse are skipped.
        val invites = when (val res = rpc("my_invites", JsonObject(emptyMap()))) {
            is CloudResult.Ok -> (res.value as? JsonArray ?: JsonArray(emptyList()))
                .mapNotNull { runCatching { CloudRows.invite(it.jsonObject) }.getOrNull() }
            is CloudResult.Fail -> return res
        }
        // With no household, the snapshot holds only the entitlement and the caller's invites;
        // every household list is empty.
        if (myHouseholdId == null) {
            return CloudResult.Ok(HouseholdSnapshot(ent, null, emptyList(), emptyList(), emptyList(), emptyList(), invites))
        }
        // If the household row is not returned, the same household-less snapshot is produced. A
        // missing key_version defaults to 1.
        val household = when (val res = rest("households?select=id,name,owner_id,key_version&id=eq.${enc(myHouseholdId)}")) {
            is CloudResult.Ok -> res.value.firstOrNull()?.jsonObject?.let {
                RemoteHousehold(
                    id = myHouseholdId, name = it.strings("name").orEmpty(),
                    ownerId = it.strings("owner_id").orEmpty(), keyVersion = it.long("key_version")?.toInt() ?: 1,
                )
            } ?: return CloudResult.Ok(HouseholdSnapshot(ent, null, emptyList(), emptyList(), emptyList(), emptyList(), invites))
            is CloudResult.Fail -> return res
        }
        val hhMembers = members.filter { it.strings("household_id") == myHouseholdId }.map {
            // A missing role defaults to "viewer", and a missing or unparsable joined_at becomes
            // 0.
            RemoteMember(it.strings("user_id")!!, it.strings("role") ?: "viewer", CloudErrors.time(it.strings("joined_at")) ?: 0L)
        }
        // Profiles are fetched with no filter, so the list holds whatever profile rows the request
        // returns.
        val profiles = when (val res = rest("profiles?select=id,display_name,public_key")) {
            is CloudResult.Ok -> res.value.map {
                val o = it.jsonObject
                RemoteProfile(o.strings("id")!!, o.strings("display_name").orEmpty(), o.strings("public_key"))
            }
            is CloudResult.Fail -> return res
        }
        // Returns the wrapped household key rows of every key version for this household.
        val keys = when (val res = rest("household_keys?select=key_version,user_id,wrapped_key&household_id=eq." + enc(myHouseholdId))) {
            is CloudResult.Ok -> res.value.map {
                val o = it.jsonObject
                RemoteHouseholdKey(o.long("key_version")!!.toInt(), o.strings("user_id")!!, o.strings("wrapped_key")!!)
            }
            is CloudResult.Fail -> return res
        }
        // Only pending invites of this household are read, newest first by created_at. Missing
        // times become 0.
        val pending = when (val res = rest("household_invites?select=id,invitee_email,role,expires_at,created_at&household_id=eq." + enc(myHouseholdId) + "&status=eq.pending&order=created_at.desc")) {
            is CloudResult.Ok -> res.value.map {
                val o = it.jsonObject
                RemoteInvite(
                    id = o.strings("id")!!, email = o.strings("invitee_email").orEmpty(),
                    role = o.strings("role") ?: "viewer",
                    expiresAt = CloudErrors.time(o.strings("expires_at")) ?: 0L,
                    createdAt = CloudErrors.time(o.strings("created_at")) ?: 0L,
                )
            }
            is CloudResult.Fail -> return res
        }
        // Reached only when every read succeeded.
        return CloudResult.Ok(HouseholdSnapshot(ent, household, hhMembers, profiles, keys, pending, invites))
    }

    /**
     * The RPC's text result is returned as the new household's id. A null or non-primitive reply
     * fails as SERVER.
     */
    override suspend fun createHousehold(name: String, wrappedKey: String): CloudResult<String> =
        when (val res = rpc("create_household", buildJsonObject {
            put("p_name", name); put("p_wrapped_key", wrappedKey)
        })) {
            is CloudResult.Ok -> res.value.asText()?.let { CloudResult.Ok(it) }
                ?: CloudResult.Fail(CloudError.SERVER)
            is CloudResult.Fail -> res
        }

    override suspend fun inviteMember(email: String, role: String): CloudResult<Unit> =
        when (val res = rpc("invite_member", buildJsonObject {
            // The email is trimmed and lowercased before it is sent.
            put("p_email", email.trim().lowercase()); put("p_role", role)
        })) {
            is CloudResult.Ok -> CloudResult.Ok(Unit)
            is CloudResult.Fail -> res
        }

    override suspend fun acceptInvite(id: String): CloudResult<Unit> =
        when (val res = rpc("accept_invite", buildJsonObject { put("p_invite", id) })) {
            is CloudResult.Ok -> CloudResult.Ok(Unit)
            is CloudResult.Fail -> res
        }

    /**
     * Each pair is user id to wrapped key, sent as objects in p_rows together with one p_version.
     */
    override suspend fun putHouseholdKeys(version: Int, rows: List<Pair<String, String>>): CloudResult<Unit> =
        when (val res = rpc("put_household_keys", buildJsonObject {
            put("p_version", version)
            put("p_rows", JsonArray(rows.map { (uid, wrapped) ->
                buildJsonObject { put("user_id", uid); put("wrapped_key", wrapped) }
            }))
        })) {
            is CloudResult.Ok -> CloudResult.Ok(Unit)
            is CloudResult.Fail -> res
        }

    /**
     * Returns household events newest first by id, optionally limited to a single record.
     */
    override suspend fun events(householdId: String, recordId: String?, limit: Int): CloudResult<List<RemoteEvent>> {
        // With no recordId the filter fragment is empty, so the query covers the whole household.
        val rec = recordId?.let { "&record_id=eq." + enc(it) } ?: ""
        return when (val res = rest("household_events?select=*&household_id=eq." + enc(householdId) + rec + "&order=id.desc&limit=$limit")) {
            is CloudResult.Ok -> CloudResult.Ok(res.value.map { CloudRows.event(it.jsonObject) })
            is CloudResult.Fail -> res
        }
    }

    // ── Storage ─────────────────────────────────────────────────────────────────

    override suspend fun uploadBlob(path: String, bytes: ByteArray): CloudResult<Unit> =
        when (val res = send { c, t -> c.preparePost("$baseUrl/storage/v1/object/vault/$path") {
            // `x-upsert: true` lets the upload replace an object that already exists at the same
            // path.
            auth(t)
            header("x-upsert", "true")
            contentType(ContentType.Application.OctetStream)
            setBody(bytes)
        }.execute() }) {
            is CloudResult.Ok -> CloudResult.Ok(Unit)
            is CloudResult.Fail -> res
        }

    /**
     * Downloading takes two requests. First an authenticated call signs the path, then the bytes
     * are fetched from the signed location.
     */
    override suspend fun downloadBlob(path: String): CloudResult<ByteArray> {
        // Mint a short-lived signed URL, then pull the bytes from it.
        val signed = when (val res = send { c, t -> c.preparePost("$baseUrl/storage/v1/object/sign/vault/$path") {
            auth(t)
            contentType(ContentType.Application.Json)
            // Asks for the signature to be valid for 60 seconds.
            setBody("""{"expiresIn":60}""")
        }.execute() }) {
            is CloudResult.Ok -> res.value.text
            is CloudResult.Fail -> return res
        }
        // A body that does not parse, or one without a string signedURL, fails as "no_link".
        val signedPath = runCatching { json.parseToJsonElement(signed).jsonObject["signedURL"]?.asText() }
            .getOrNull() ?: return CloudResult.Fail(CloudError.SERVER, "no_link")
        // `signedURL` is relative to /storage/v1.
        val url = baseUrl + "/storage/v1" + (if (signedPath.startsWith("/")) signedPath else "/$signedPath")
        // The fetch is read in raw mode and ignores the token, so it sends no apikey or bearer
        // header; access comes from the signed path alone. An empty body yields an empty array.
        return when (val res = send(raw = true) { c, _ -> c.prepareGet(url).execute() }) {
            is CloudResult.Ok -> CloudResult.Ok(res.value.bytes ?: ByteArray(0))
            is CloudResult.Fail -> res
        }
    }

    /**
     * Sends the invite id as p_invite and discards any reply.
     */
    override suspend fun revokeInvite(id: String): CloudResult<Unit> =
        when (val res = rpc("revoke_invite", buildJsonObject {
            put("p_invite", id)
        })) {
            is CloudResult.Ok -> CloudResult.Ok(Unit)
            is CloudResult.Fail -> res
        }

    /**
     * Takes the same argument shape as revokeInvite.
     */
    override suspend fun declineInvite(id: String): CloudResult<Unit> =
        when (val res = rpc("decline_invite", buildJsonObject {
            put("p_invite", id)
        })) {
            is CloudResult.Ok -> CloudResult.Ok(Unit)
            is CloudResult.Fail -> res
        }

    /**
     * Returns the RPC's integer result. An empty, null or non-integer reply yields 0.
     */
    override suspend fun removeMember(userId: String): CloudResult<Int> =
        when (val res = rpc("remove_member", buildJsonObject { put("p_user", userId) })) {
            is CloudResult.Ok -> CloudResult.Ok((res.value as? JsonPrimitive)?.intOrNull ?: 0)
            is CloudResult.Fail -> res
        }

    override suspend fun changeRole(userId: String, role: String): CloudResult<Unit> =
        when (val res = rpc("change_role", buildJsonObject {
            put("p_user", userId)
            put("p_role", role)
        })) {
            is CloudResult.Ok -> CloudResult.Ok(Unit)
            is CloudResult.Fail -> res
        }

    /**
     * The RPC takes no arguments, so an empty JSON object is posted as the body.
     */
    override suspend fun leaveHousehold(): CloudResult<Unit> =
        when (val res = rpc("leave_household", JsonObject(emptyMap()))) {
            is CloudResult.Ok -> CloudResult.Ok(Unit)
            is CloudResult.Fail -> res
        }

    /**
     * The target user id is sent as p_user, and the reply is ignored.
     */
    override suspend fun transferOwnership(userId: String): CloudResult<Unit> =
        when (val res = rpc("transfer_ownership", buildJsonObject {
            put("p_user", userId)
        })) {
            is CloudResult.Ok -> CloudResult.Ok(Unit)
            is CloudResult.Fail -> res
        }

    // ── JSON helpers ────────────────────────────────────────────────────────────

    private fun JsonElement.asText(): String? =
        (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
}
