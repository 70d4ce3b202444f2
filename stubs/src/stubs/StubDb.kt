// Stand-in for the Supabase project's database and storage: tables kept in memory with each
// user's rows shown as row-level security would, the PostgREST filters the app uses, the rpc
// functions it calls, and the vault bucket with signed download links.
package stubs

import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

typealias Row = MutableMap<String, JsonElement>

/** An error reply: HTTP status and the JSON body the real service sends. */
class Fault(val status: Int, val body: JsonObject) : Exception(body.toString())

fun pg(status: Int, code: String, message: String) = Fault(status, obj("code" to code, "message" to message))
fun gotrue(status: Int, code: String, msg: String) = Fault(status, obj("code" to status, "error_code" to code, "msg" to msg))
fun storage(status: Int, error: String, message: String) =
    Fault(if (status == 413) 413 else 400, obj("statusCode" to "$status", "error" to error, "message" to message))

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::el))
    else -> error("not JSON: $v")
}

fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to el(it.second) })
fun row(vararg p: Pair<String, Any?>): Row = obj(*p).toMutableMap()
fun Map<String, JsonElement>.s(k: String) = (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
fun Map<String, JsonElement>.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
fun Map<String, JsonElement>.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull

/** Fixed-width UTC timestamps, so they order as text. */
private val FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'").withZone(ZoneOffset.UTC)
fun ts(ms: Long = System.currentTimeMillis()) = JsonPrimitive(FMT.format(Instant.ofEpochMilli(ms)))

private const val DAY = 86_400_000L
private val ROLES = setOf("admin", "editor", "viewer")

class StubDb(private val emailOf: (String) -> String?, private val userOf: (String) -> String?) {
    private val tables = HashMap<String, MutableList<Row>>()
    /** Every row of a table, whoever it belongs to: a test may put rows here (e.g. "entitlements"). */
    fun rows(t: String): MutableList<Row> = tables.getOrPut(t) { mutableListOf() }
    private var counter = 0L
    private val applied = HashMap<String, JsonObject>()
    private val objects = HashMap<String, Pair<String, ByteArray>>()
    private val links = HashMap<String, Pair<String, Long>>()

    // ── Row-level security ───────────────────────────────────────────────────

    private fun member(uid: String) = rows("household_members").find { it.s("user_id") == uid }

    private fun visible(t: String, r: Row, uid: String): Boolean {
        val m = member(uid)
        val h = m?.s("household_id")
        return when (t) {
            "profiles" -> r.s("id") == uid || rows("household_members").any { it.s("user_id") == r.s("id") && h != null && it.s("household_id") == h }
            "households" -> h != null && r.s("id") == h
            "household_members", "household_keys", "household_invites", "household_events" -> h != null && r.s("household_id") == h
            "records" -> r.s("owner_id") == uid || (h != null && r.s("household_id") == h && when (r.s("scope")) {
                "joint" -> true
                "child" -> m.s("role") != "viewer"
                else -> (r["shared_with"] as? JsonArray)?.any { (it as? JsonPrimitive)?.contentOrNull == uid } == true
            })
            else -> r.s("user_id") == uid
        }
    }

    private fun canWrite(r: Row, uid: String) =
        r.s("owner_id") == uid || (visible("records", r, uid) && member(uid)?.s("role") != "viewer")

    // ── PostgREST tables ─────────────────────────────────────────────────────

    private val reserved = setOf("select", "order", "limit", "offset", "on_conflict")

    // A key given twice keeps only its last value, so two filters on one column can't be combined
    // as PostgREST allows.
    private fun params(query: String) = query.split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    // Understands only eq, gt, is.null and not.is.null and fails any other operator with PGRST100.
    // PostgREST also serves lt, gte, in, like and more.
    private fun matches(r: Row, q: Map<String, String>) = q.all { (k, v) ->
        k in reserved || when {
            v.startsWith("eq.") -> r.s(k) == v.removePrefix("eq.")
            v.startsWith("gt.") -> cmp(r[k], JsonPrimitive(v.removePrefix("gt."))) > 0
            v == "is.null" -> r.s(k) == null
            v == "not.is.null" -> r.s(k) != null
            else -> throw pg(400, "PGRST100", "unsupported filter $k=$v")
        }
    }

    // Orders as numbers only when both sides parse as whole numbers, and as text otherwise, with
    // null first. PostgreSQL compares by column type and puts nulls last in ascending order.
    private fun cmp(a: JsonElement?, b: JsonElement?): Int {
        val x = (a as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
        val y = (b as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
        val nx = x?.toLongOrNull()
        val ny = y?.toLongOrNull()
        return if (nx != null && ny != null) nx.compareTo(ny) else compareValues(x, y)
    }

    fun select(uid: String, t: String, query: String): JsonArray {
        val q = params(query)
        var out = rows(t).filter { visible(t, it, uid) && matches(it, q) }
        // Reads a single order column with .desc as its only modifier. PostgREST accepts a
        // comma-separated list and nullsfirst or nullslast.
        q["order"]?.let { o ->
            val col = o.substringBefore('.')
            out = out.sortedWith { a, b -> cmp(a[col], b[col]) }.let { if (o.endsWith(".desc")) it.reversed() else it }
        }
        out = out.drop(q["offset"]?.toInt() ?: 0).take(q["limit"]?.toInt() ?: Int.MAX_VALUE)
        // Columns that are named but don't exist are silently left out, where PostgREST answers
        // with an error. Embedded resources and renamed columns are not handled.
        val cols = q["select"]?.takeIf { it != "*" }?.split(',')
        return JsonArray(out.map { r -> JsonObject(if (cols == null) r else r.filterKeys { it in cols }) })
    }

    /** The tables the app writes directly, each by the column that names its user (also its key). */
    private val owners = mapOf("profiles" to "id", "user_keys" to "user_id", "notification_prefs" to "user_id")

    private fun denied(t: String) = pg(403, "42501", "new row violates row-level security policy for table \"$t\"")

    /** POST (insert, or upsert with on_conflict + merge-duplicates) or PATCH; returns the status. */
    fun write(uid: String, method: String, t: String, query: String, body: JsonElement, prefer: String): Int {
        val own = owners[t] ?: throw denied(t)
        val q = params(query)
        if (method == "PATCH") {
            rows(t).filter { it.s(own) == uid && matches(it, q) }.forEach { it.putAll(body.jsonObject - own) }
            return 204
        }
        for (o in (body as? JsonArray ?: JsonArray(listOf(body))).map { it.jsonObject }) {
            if (o.s(own) != uid) throw denied(t)
            val old = rows(t).find { it.s(own) == uid }
            when {
                old == null -> rows(t).add(o.toMutableMap())
                "merge-duplicates" in prefer && q["on_conflict"] == own -> old.putAll(o)
                else -> throw pg(409, "23505", "duplicate key value violates unique constraint \"${t}_pkey\"")
            }
        }
        // Reads the Prefer header only for merge-duplicates. Both writes answer without rows,
        // where PostgREST sends them back under return=representation.
        return 201
    }

    // ── rpc ──────────────────────────────────────────────────────────────────

    private fun rule(msg: String, code: String = "P0001") = pg(400, code, msg)
    private fun forbid() = pg(403, "42501", "permission denied")
    private fun manager(uid: String) = member(uid)?.takeIf { it.s("role") == "owner" || it.s("role") == "admin" } ?: throw forbid()
    private fun household(id: String) = rows("households").first { it.s("id") == id }
    private fun target(m: Row, user: String?) =
        rows("household_members").find { it.s("user_id") == user && it.s("household_id") == m.s("household_id") } ?: throw rule("not_a_member")

    private fun event(h: String, actor: String, action: String, target: String? = null, rec: Row? = null, enc: String? = null, kv: Long? = null) {
        rows("household_events").add(row(
            "id" to ++counter, "household_id" to h, "actor_id" to actor, "action" to action,
            "record_id" to rec?.get("id"), "record_kind" to rec?.get("kind"), "target_user" to target,
            "detail_enc" to enc, "key_version" to kv, "created_at" to ts(),
        ))
    }

    private fun notify(uid: String, category: String, kind: String, title: String, body: String, pref: String) {
        if (rows("notification_prefs").find { it.s("user_id") == uid }?.b(pref) == false) return
        rows("notifications").add(row(
            "id" to ++counter, "user_id" to uid, "category" to category, "kind" to kind,
            "title" to title, "body" to body, "created_at" to ts(), "read_at" to null,
        ))
    }

    private fun pending(i: Row) = i.s("status") == "pending" && i.s("expires_at")!! > ts().content

    private fun invite(uid: String, a: JsonObject) = rows("household_invites").find {
        it.s("id") == a.s("p_invite") && it.s("invitee_email") == emailOf(uid) && pending(it)
    } ?: throw rule("invite_not_found")

    /** Takes a member out of the household and turns its key over; returns the new key version. */
    private fun depart(m: Row, actor: String, action: String): Int {
        val h = m.s("household_id")!!
        rows("household_members").remove(m)
        rows("household_keys").removeAll { it.s("household_id") == h && it.s("user_id") == m.s("user_id") }
        val kv = household(h).l("key_version")!!.toInt() + 1
        household(h)["key_version"] = JsonPrimitive(kv)
        event(h, actor, action, m.s("user_id"))
        return kv
    }

    private fun dissolve(h: String) {
        rows("households").removeAll { it.s("id") == h }
        for (t in listOf("household_members", "household_keys", "household_invites", "household_events")) {
            rows(t).removeAll { it.s("household_id") == h }
        }
    }

    fun rpc(uid: String, name: String, a: JsonObject): JsonElement = when (name) {
        "push_change" -> push(uid, a)
        "my_invites" -> JsonArray(rows("household_invites").filter { it.s("invitee_email") == emailOf(uid) && pending(it) }.map { i ->
            obj(
                "id" to i["id"], "household_id" to i["household_id"], "household_name" to household(i.s("household_id")!!)["name"],
                "inviter_name" to rows("profiles").find { it.s("id") == i.s("invited_by") }?.get("display_name"),
                "role" to i["role"], "expires_at" to i["expires_at"],
            )
        })
        "create_household" -> {
            if (member(uid) != null) throw rule("already_in_household")
            val h = UUID.randomUUID().toString()
            rows("households").add(row("id" to h, "name" to a["p_name"], "owner_id" to uid, "key_version" to 1, "created_at" to ts()))
            rows("household_members").add(row("household_id" to h, "user_id" to uid, "role" to "owner", "joined_at" to ts()))
            rows("household_keys").add(row("household_id" to h, "key_version" to 1, "user_id" to uid, "wrapped_key" to a["p_wrapped_key"]))
            JsonPrimitive(h)
        }
        "invite_member" -> {
            val m = manager(uid)
            val h = m.s("household_id")!!
            val email = a.s("p_email")!!
            if (a.s("p_role") !in ROLES) throw rule("invalid_role", "22023")
            if (rows("household_members").any { it.s("household_id") == h && emailOf(it.s("user_id")!!) == email }) throw rule("already_a_member")
            rows("household_invites").removeAll { it.s("household_id") == h && it.s("invitee_email") == email && it.s("status") == "pending" }
            rows("household_invites").add(row(
                "id" to UUID.randomUUID().toString(), "household_id" to h, "invitee_email" to email, "role" to a["p_role"],
                "status" to "pending", "invited_by" to uid, "expires_at" to ts(System.currentTimeMillis() + 7 * DAY), "created_at" to ts(),
            ))
            event(h, uid, "member_invited")
            // An invitee who already has an account hears of it in the app.
            userOf(email)?.let {
                notify(it, "household", "invite", "Household invite", "You're invited to join ${household(h).s("name")}.", "household_inapp")
            }
            JsonNull
        }
        "accept_invite" -> {
            val i = invite(uid, a)
            if (member(uid) != null) throw rule("already_in_household")
            i["status"] = JsonPrimitive("accepted")
            rows("household_members").add(row("household_id" to i["household_id"], "user_id" to uid, "role" to i["role"], "joined_at" to ts()))
            event(i.s("household_id")!!, uid, "member_joined", uid)
            JsonNull
        }
        "decline_invite" -> { invite(uid, a)["status"] = JsonPrimitive("declined"); JsonNull }
        "revoke_invite" -> {
            val m = manager(uid)
            val i = rows("household_invites").find { it.s("id") == a.s("p_invite") && it.s("household_id") == m.s("household_id") && pending(it) }
                ?: throw rule("invite_not_found")
            i["status"] = JsonPrimitive("revoked")
            JsonNull
        }
        "put_household_keys" -> {
            val m = manager(uid)
            val h = m.s("household_id")!!
            val v = a.l("p_version")
            if (v != household(h).l("key_version")) throw rule("stale_key_version")
            for (r in a["p_rows"]!!.jsonArray.map { it.jsonObject }) {
                target(m, r.s("user_id"))
                rows("household_keys").removeAll { it.s("household_id") == h && it.l("key_version") == v && it.s("user_id") == r.s("user_id") }
                rows("household_keys").add(row("household_id" to h, "key_version" to v, "user_id" to r["user_id"], "wrapped_key" to r["wrapped_key"]))
            }
            JsonNull
        }
        "remove_member" -> {
            val m = manager(uid)
            val t = target(m, a.s("p_user"))
            if (t.s("role") == "owner" || t === m) throw rule("cannot_remove_member")
            if (t.s("role") == "admin" && m.s("role") != "owner") throw forbid()
            JsonPrimitive(depart(t, uid, "member_removed"))
        }
        "change_role" -> {
            val m = manager(uid)
            val t = target(m, a.s("p_user"))
            val role = a.s("p_role")
            if (role !in ROLES) throw rule("invalid_role", "22023")
            if (t.s("role") == "owner") throw rule("transfer_ownership_first")
            if ((t.s("role") == "admin" || role == "admin") && m.s("role") != "owner") throw forbid()
            t["role"] = JsonPrimitive(role)
            event(m.s("household_id")!!, uid, "role_changed", t.s("user_id"))
            JsonNull
        }
        "leave_household" -> {
            val m = member(uid) ?: throw rule("not_in_household")
            val h = m.s("household_id")!!
            when {
                m.s("role") != "owner" -> depart(m, uid, "member_left")
                rows("household_members").count { it.s("household_id") == h } > 1 -> throw rule("transfer_ownership_first")
                else -> dissolve(h)
            }
            JsonNull
        }
        "transfer_ownership" -> {
            val m = member(uid)?.takeIf { it.s("role") == "owner" } ?: throw forbid()
            val t = target(m, a.s("p_user"))
            t["role"] = JsonPrimitive("owner")
            m["role"] = JsonPrimitive("admin")
            household(m.s("household_id")!!)["owner_id"] = t["user_id"]!!
            event(m.s("household_id")!!, uid, "ownership_transferred", t.s("user_id"))
            JsonNull
        }
        "request_welcome" -> {
            if (rows("notifications").none { it.s("user_id") == uid && it.s("kind") == "welcome" }) {
                notify(uid, "account", "welcome", "Welcome", "Your account is ready.", "security_inapp")
            }
            JsonNull
        }
        "record_signin" -> {
            val devices = rows("devices")
            val hash = a.s("p_device_hash")
            if (devices.none { it.s("user_id") == uid && it.s("device_hash") == hash }) {
                if (devices.any { it.s("user_id") == uid }) {
                    notify(uid, "security", "new_signin", "New sign-in", "Your account was signed in on ${a.s("p_device_label")}.", "security_inapp")
                }
                devices.add(row("user_id" to uid, "device_hash" to hash, "device_label" to a["p_device_label"], "created_at" to ts()))
            }
            JsonNull
        }
        "mark_notifications_read" -> {
            rows("notifications").filter { it.s("user_id") == uid && it.s("read_at") == null }.forEach { it["read_at"] = ts() }
            JsonNull
        }
        "set_reminder_schedule" -> {
            rows("reminder_schedule").removeAll { it.s("user_id") == uid }
            a["p_rows"]!!.jsonArray.forEach { rows("reminder_schedule").add((it.jsonObject + ("user_id" to JsonPrimitive(uid))).toMutableMap()) }
            JsonNull
        }
        else -> throw pg(404, "PGRST202", "Could not find the function public.$name")
    }

    private fun push(uid: String, a: JsonObject): JsonElement {
        val done = "$uid:${a.s("p_change_id")}"
        applied[done]?.let { return JsonObject(it + ("duplicate" to JsonPrimitive(true))) }
        val h = a.s("p_household_id")
        val deleted = a.b("p_deleted") == true
        val cur = rows("records").find { it.s("id") == a.s("p_record_id") }
        val forbidden = obj("status" to "forbidden")
        var kv: Long? = null
        if (h != null) {
            val m = member(uid)
            if (m?.s("household_id") != h || m.s("role") == "viewer") return forbidden
            kv = household(h).l("key_version")
            if (a.s("p_key_ref") != "h:$kv") return obj("status" to "stale_key", "key_version" to kv)
        }
        val wasDeleted = cur?.b("deleted") == true
        if (cur != null) {
            if (!canWrite(cur, uid)) return forbidden
            if (cur.l("version") != a.l("p_base_version")) return obj("status" to "conflict", "current" to JsonObject(cur))
            if (wasDeleted && !deleted && cur.s("deleted_at")!! < ts(System.currentTimeMillis() - 30 * DAY).content) return obj("status" to "expired")
        }
        val r = cur ?: row("id" to a["p_record_id"], "owner_id" to uid, "version" to 0).also { rows("records").add(it) }
        r.putAll(row(
            "kind" to a["p_kind"], "version" to r.l("version")!! + 1, "seq" to ++counter, "ciphertext" to a["p_ciphertext"],
            "key_ref" to a["p_key_ref"], "deleted" to deleted, "deleted_at" to (if (!deleted) null else if (wasDeleted) r["deleted_at"] else ts()),
            "scope" to a["p_scope"], "household_id" to h, "shared_with" to a["p_shared_with"], "updated_by" to uid, "updated_at" to ts(),
        ))
        if (h != null) {
            val action = when { deleted -> "deleted"; cur == null -> "created"; wasDeleted -> "restored"; else -> "updated" }
            event(h, uid, action, rec = r, enc = a.s("p_event_enc"), kv = kv)
        }
        return obj(
            "status" to "applied", "version" to r["version"], "seq" to r["seq"], "updated_at" to r["updated_at"],
            "owner_id" to r["owner_id"], "duplicate" to false,
        ).also { applied[done] = it }
    }

    // ── Storage (bucket "vault"; a path starts with its record's id) ─────────

    private fun mayUse(uid: String, path: String): Boolean {
        val rec = rows("records").find { it.s("id") == path.substringBefore('/') }
        return objects[path]?.first == uid || (rec?.let { visible("records", it, uid) } ?: (objects[path] == null))
    }

    fun upload(uid: String, path: String, bytes: ByteArray) {
        if (bytes.size > 50 shl 20) throw storage(413, "Payload too large", "The object exceeded the maximum allowed size")
        if (!mayUse(uid, path)) throw storage(403, "Unauthorized", "new row violates row-level security policy")
        objects[path] = uid to bytes
    }

    fun sign(uid: String, path: String, seconds: Long): JsonObject {
        if (objects[path] == null || !mayUse(uid, path)) throw storage(404, "not_found", "Object not found")
        val token = UUID.randomUUID().toString()
        links[token] = path to System.currentTimeMillis() + seconds * 1000
        return obj("signedURL" to "/object/sign/vault/$path?token=$token")
    }

    fun download(path: String, token: String?): ByteArray {
        val link = links[token]?.takeIf { it.first == path && it.second > System.currentTimeMillis() }
            ?: throw storage(400, "InvalidJWT", "jwt expired")
        return objects[link.first]?.second ?: throw storage(404, "not_found", "Object not found")
    }

    /** What deleting an account removes: its household place, rows and stored objects. */
    fun deleteUser(uid: String) {
        member(uid)?.let { m ->
            val h = m.s("household_id")!!
            when {
                m.s("role") != "owner" -> depart(m, uid, "member_left")
                rows("household_members").count { it.s("household_id") == h } > 1 ->
                    throw gotrue(400, "transfer_ownership_first", "Transfer ownership of your household first")
                else -> dissolve(h)
            }
        }
        for ((t, rs) in tables) {
            rs.removeAll { it.s("user_id") == uid || (t == "profiles" && it.s("id") == uid) || (t == "records" && it.s("owner_id") == uid) }
        }
        objects.entries.removeAll { it.value.first == uid }
    }
}
