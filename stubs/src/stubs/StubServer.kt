// Stand-in for the outside services, served over HTTPS on a loopback port with a self-signed
// certificate for localhost made at its start: the Supabase project (sign-in under /auth/v1 and
// /functions/v1/delete-account, the database under /rest/v1, storage under /storage/v1, see
// StubDb) and the AI reader's chat-completions endpoint. Codes it "emails" go to its console and
// to the outbox file.
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Keeps every user, session, refresh token and pending code in in-memory maps and answers one
 * request at a time under a lock on the instance. Unlike the real service, the access tokens it
 * issues are random strings looked up in a map rather than signed JWTs, so a client cannot decode
 * them.
 */
class StubServer {
    val anonKey = "stub-anon-key"
    val aiKey = "stub-ai-key"
    /** Lifetime of the access tokens it issues. */
    var tokenSeconds = 3600L
    val outbox = File(System.getProperty("stubs.outbox") ?: File.createTempFile("stub-outbox", ".txt").path)

    private class User(val id: String, val email: String, var password: String, var meta: JsonElement, var confirmed: Boolean = false)
    private class Session(val id: String, val uid: String, val expiresAt: Long)
    private class Refresh(val session: String, val uid: String, var used: Boolean = false)

    private val users = HashMap<String, User>()
    private val access = HashMap<String, Session>()
    private val refreshes = HashMap<String, Refresh>()
    private val codes = HashMap<String, Pair<String, Long>>()
    private val random = SecureRandom()
    val db = StubDb({ id -> users.values.find { it.id == id }?.email }, { users[it]?.id })

    private val keys: KeyStore = KeyStore.getInstance("PKCS12", "SUN").apply { certificate().inputStream().use { load(it, PASS) } }
    /** An SSL context that trusts this server's certificate (and nothing else). */
    val clientSsl: SSLContext = SSLContext.getInstance("TLS", "SunJSSE").apply {
        val trusted = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setCertificateEntry("stub", keys.getCertificate(ALIAS)) }
        init(null, TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trusted) }.trustManagers, null)
    }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASS) }.keyManagers, null, null)
        })
        createContext("/") { handle(it) }
        executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        start()
    }
    val url = "https://localhost:${server.address.port}"

    init {
        println("[stub] serving $url; codes go to ${outbox.path}")
    }

    /** The last code the outbox holds for [email]. */
    fun codeFor(email: String): String? =
        outbox.readLines().lastOrNull { it.startsWith("to=${email.lowercase()} ") }?.substringAfter("code=")

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

    private fun json(v: JsonElement, status: Int = 200) = Reply(status, v.toString().toByteArray())

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (f: Fault) {
            json(f.body, f.status)
        } catch (e: Exception) {
            json(obj("message" to e.toString()), 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty()
        val h = ex.requestHeaders
        val bytes = ex.requestBody.readBytes()
        fun body() = if (bytes.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(String(bytes))
        if (path.endsWith("/chat/completions")) return ai(h, bytes)
        val vault = "/storage/v1/object/sign/vault/"
        if (path.startsWith(vault) && ex.requestMethod == "GET") {
            return Reply(200, db.download(path.removePrefix(vault), query.substringAfter("token=", "")), "application/octet-stream")
        }
        if (h.getFirst("apikey") != anonKey) throw Fault(401, obj("message" to "Invalid API key"))
        if (path.startsWith("/auth/v1/")) return auth(path.removePrefix("/auth/v1/"), ex.requestMethod, query, h, body().jsonObject)
        // A request with no live session is refused here with a 401 on every database path, while
        // PostgREST runs a request that carries only the anon key under the anon role.
        val uid = session(h)?.uid ?: throw pg(401, "PGRST301", "JWT expired")
        return when {
            path == "/functions/v1/delete-account" -> { db.deleteUser(uid); users.values.removeAll { it.id == uid }; json(obj()) }
            path.startsWith(vault) -> json(db.sign(uid, path.removePrefix(vault), (body().jsonObject.l("expiresIn") ?: 60)))
            path.startsWith("/storage/v1/object/vault/") -> {
                db.upload(uid, path.removePrefix("/storage/v1/object/vault/"), bytes)
                json(obj("Key" to path.removePrefix("/storage/v1/object/")))
            }
            path.startsWith("/rest/v1/rpc/") -> db.rpc(uid, path.removePrefix("/rest/v1/rpc/"), body().jsonObject)
                .let { if (it is JsonNull) Reply(204) else json(it) }
            path.startsWith("/rest/v1/") && ex.requestMethod == "GET" -> json(db.select(uid, path.removePrefix("/rest/v1/"), query))
            path.startsWith("/rest/v1/") ->
                Reply(db.write(uid, ex.requestMethod, path.removePrefix("/rest/v1/"), query, body(), h.getFirst("Prefer").orEmpty()))
            else -> throw pg(404, "PGRST125", "Invalid path $path")
        }
    }

    // ── Sign-in ──────────────────────────────────────────────────────────────

    private fun session(h: Headers) = access[h.getFirst("Authorization")?.removePrefix("Bearer ")]
        ?.takeIf { it.expiresAt > System.currentTimeMillis() && users.values.any { u -> u.id == it.uid } }

    private fun token() = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun userJson(u: User) = obj(
        "id" to u.id, "aud" to "authenticated", "role" to "authenticated", "email" to u.email,
        "email_confirmed_at" to (if (u.confirmed) ts() else null), "user_metadata" to u.meta,
        "identities" to listOf(obj("id" to u.id, "user_id" to u.id, "provider" to "email", "identity_data" to obj("email" to u.email, "sub" to u.id))),
    )

    private fun issue(u: User, sessionId: String = UUID.randomUUID().toString()): Reply {
        val at = token()
        val rt = token()
        val expiresAt = System.currentTimeMillis() / 1000 + tokenSeconds
        access[at] = Session(sessionId, u.id, expiresAt * 1000)
        refreshes[rt] = Refresh(sessionId, u.id)
        return json(obj(
            "access_token" to at, "token_type" to "bearer", "expires_in" to tokenSeconds, "expires_at" to expiresAt,
            "refresh_token" to rt, "user" to userJson(u),
        ))
    }

    private fun mail(email: String, kind: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["$kind:$email"] = code to System.currentTimeMillis() + 3_600_000
        val line = "to=$email type=$kind code=$code"
        println("[stub mail] $line")
        outbox.appendText(line + "\n")
    }

    private fun weak(password: String?) {
        if ((password?.length ?: 0) < 6) throw gotrue(422, "weak_password", "Password should be at least 6 characters.")
    }

    private fun auth(op: String, method: String, query: String, h: Headers, b: JsonObject): Reply {
        val email = b.s("email")?.trim()?.lowercase().orEmpty()
        val u = users[email]
        return when (op) {
            "signup" -> {
                weak(b.s("password"))
                // A confirmed address gets a reply with no identities, as the real service sends.
                if (u != null && u.confirmed) return json(JsonObject(userJson(u) + ("identities" to el(emptyList<Any>()))))
                val user = u ?: User(UUID.randomUUID().toString(), email, "", JsonObject(emptyMap())).also { users[email] = it }
                user.password = b.s("password")!!
                user.meta = b["data"] ?: JsonObject(emptyMap())
                mail(email, "signup")
                json(userJson(user))
            }
            "verify" -> {
                val kind = if (b.s("type") == "recovery") "recovery" else "signup"
                val code = codes["$kind:$email"]
                if (u == null || code == null || code.first != b.s("token") || code.second < System.currentTimeMillis()) {
                    throw gotrue(403, "otp_expired", "Token has expired or is invalid")
                }
                codes.remove("$kind:$email")
                u.confirmed = true
                issue(u)
            }
            "resend" -> { if (u != null && !u.confirmed) mail(email, "signup"); json(obj()) }
            "recover" -> { if (u != null) mail(email, "recovery"); json(obj()) }
            "token" -> if ("grant_type=password" in query) {
                if (u == null || u.password != b.s("password")) throw gotrue(400, "invalid_credentials", "Invalid login credentials")
                if (!u.confirmed) throw gotrue(400, "email_not_confirmed", "Email not confirmed")
                issue(u)
            } else {
                val r = refreshes[b.s("refresh_token")]
                val user = users.values.find { it.id == r?.uid }
                if (r == null || user == null) throw gotrue(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                // Any second use of a refresh token fails here, whereas Supabase Auth by default
                // still accepts a reuse that comes within a short interval after the first.
                if (r.used) throw gotrue(400, "refresh_token_already_used", "Invalid Refresh Token: Already Used")
                r.used = true
                issue(user, r.session)
            }
            "user" -> {
                val s = session(h) ?: throw gotrue(401, "bad_jwt", "invalid JWT: unable to parse or verify signature")
                val me = users.values.first { it.id == s.uid }
                if (method == "PUT") b.s("password")?.let {
                    weak(it)
                    if (it == me.password) throw gotrue(422, "same_password", "New password should be different from the old password.")
                    me.password = it
                }
                json(userJson(me))
            }
            "logout" -> {
                val s = session(h) ?: throw gotrue(401, "bad_jwt", "invalid JWT: unable to parse or verify signature")
                // Logout makes this session's access tokens fail at once, whereas Supabase access
                // tokens are JWTs and stay usable until they expire.
                access.values.removeAll { it.id == s.id }
                refreshes.values.removeAll { it.session == s.id }
                Reply(204)
            }
            else -> throw gotrue(404, "not_found", "Not found")
        }
    }

    // ── AI reader ────────────────────────────────────────────────────────────

    /** Checks the request's shape and answers in the reply shape the app reads, with nothing read. */
    private fun ai(h: Headers, bytes: ByteArray): Reply {
        if (h.getFirst("Authorization") != "Bearer $aiKey") return json(obj("error" to obj("message" to "Invalid API key")), 401)
        val req = runCatching { Json.parseToJsonElement(String(bytes)).jsonObject }.getOrNull()
        val ok = runCatching {
            val parts = req!!["messages"]!!.jsonArray.flatMap { it.jsonObject["content"]!!.jsonArray }.map { it.jsonObject }
            req.s("model") != null && parts.any { it.s("type") == "text" } &&
                parts.any { it["image_url"]?.jsonObject?.s("url")?.startsWith("data:image/") == true }
        }.getOrDefault(false)
        if (!ok) return json(obj("error" to obj("message" to "Invalid request")), 400)
        // Every well-formed request gets this same answer, with all fields null and no items,
        // whatever the image shows, unlike a real chat-completions model.
        val content = """{"merchant":null,"date":null,"total":null,"currency":null,"items":[]}"""
        return json(obj(
            "id" to "chatcmpl-stub", "object" to "chat.completion", "model" to req!!["model"],
            "choices" to listOf(obj("index" to 0, "message" to obj("role" to "assistant", "content" to content), "finish_reason" to "stop")),
        ))
    }

    private companion object {
        const val ALIAS = "localhost"
        val PASS = "stubpass".toCharArray()

        /** A PKCS12 file holding a self-signed certificate for localhost, made once per JVM. */
        fun certificate(): File {
            System.getProperty("stubs.keystore")?.let(::File)?.takeIf { it.exists() }?.let { return it }
            val f = File.createTempFile("stub-localhost", ".p12").also { it.delete(); it.deleteOnExit() }
            val p = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", f.path,
                "-storepass", String(PASS), "-keypass", String(PASS),
            ).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "keytool failed: $out" }
            System.setProperty("stubs.keystore", f.path)
            return f
        }
    }
}
