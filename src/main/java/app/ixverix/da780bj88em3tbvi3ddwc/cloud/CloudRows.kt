/*
 * Converts decoded backend JSON rows into cloud models and server entitlements, supplying defaults
 * for absent fields. Every read goes through the private scrapers at the bottom. They give null
 * for missing, JSON-null or wrongly typed values, so the ?: defaults take over. The few !! reads
 * are fields a row cannot lack, and they throw when absent.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.ServerEntitlement
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Row → model + field-scrape helpers shared by [RemoteRecord]/[PushResponse] parsing. */
object CloudRows {
    /**
     * id, owner_id and kind are required. A missing scope reads as "personal", key_ref as "u", and
     * an unparsable updated_at as 0. shared_with drops null entries, so ["a", null] gives ["a"].
     */
    fun record(o: JsonObject): RemoteRecord = RemoteRecord(
        id = o.str("id")!!, ownerId = o.str("owner_id")!!,
        householdId = o.str("household_id"),
        scope = o.str("scope") ?: "personal",
        sharedWith = (o["shared_with"] as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
        kind = o.str("kind")!!,
        version = o.longAt("version") ?: 0L, seq = o.longAt("seq") ?: 0L,
        ciphertext = o.str("ciphertext") ?: "", keyRef = o.str("key_ref") ?: "u",
        deleted = o.bool("deleted") ?: false, deletedAt = CloudErrors.time(o.str("deleted_at")),
        updatedBy = o.str("updated_by"), updatedAt = CloudErrors.time(o.str("updated_at")) ?: 0L,
    )

    /**
     * A missing or unknown status becomes Forbidden. A conflict needs a current object holding a
     * full record. A stale_key reply without a numeric key_version reports 0.
     */
    fun push(o: JsonObject): PushResponse = when (o.str("status")) {
        "applied" -> PushResponse.Applied(
            version = o.longAt("version") ?: 0L, seq = o.longAt("seq"),
            updatedAt = CloudErrors.time(o.str("updated_at")), ownerId = o.str("owner_id"),
            duplicate = o.bool("duplicate") ?: false,
        )
        "conflict" -> PushResponse.Conflict(record(o["current"]!!.jsonObject))
        "stale_key" -> PushResponse.StaleKey(((o["key_version"] as? JsonPrimitive)?.intOrNull ?: 0))
        "expired" -> PushResponse.Expired
        else -> PushResponse.Forbidden
    }

    /**
     * A missing id or timestamp becomes 0 and a missing action becomes an empty string.
     * key_version stays null unless it is a numeric primitive.
     */
    fun event(o: JsonObject) = app.ixverix.da780bj88em3tbvi3ddwc.cloud.RemoteEvent(
        id = o.longAt("id") ?: 0L, actorId = o.str("actor_id"),
        action = o.str("action") ?: "", recordId = o.str("record_id"),
        recordKind = o.str("record_kind"), targetUser = o.str("target_user"),
        detailEnc = o.str("detail_enc"),
        keyVersion = (o["key_version"] as? JsonPrimitive)?.intOrNull,
        createdAt = CloudErrors.time(o.str("created_at")) ?: 0L,
    )

    fun invite(o: JsonObject) = app.ixverix.da780bj88em3tbvi3ddwc.cloud.IncomingInvite(
        id = o.str("id")!!, householdId = o.str("household_id")!!,
        householdName = o.str("household_name") ?: "",
        inviterName = o.str("inviter_name") ?: "",
        role = o.str("role") ?: "viewer",
        expiresAt = CloudErrors.time(o.str("expires_at")) ?: 0L,
    )

    /**
     * checkedAt is the caller-supplied now, not a server value. An absent plan and status default
     * to "free" and "active".
     */
    fun entitlement(o: JsonObject, now: Long) = ServerEntitlement(
        plan = o.str("plan") ?: "free", status = o.str("status") ?: "active",
        expiresAt = CloudErrors.time(o.str("expires_at")),
        isTest = o.bool("is_test") ?: false, productId = o.str("product_id"), checkedAt = now,
    )

    /**
     * These public wrappers expose the private scrapers, with the same null rules, to parsers
     * outside this object.
     */
    fun JsonObject.strings(k: String): String? = str(k)

    fun JsonObject.long(k: String): Long? = longAt(k)

    // Field scrapers — tolerate both null and JSON-null.
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)
        ?.takeUnless { it is JsonNull }?.contentOrNull
    /**
     * longOrNull also parses quoted numbers, so "42" and 42 both give 42, while 1.5 gives null.
     */
    private fun JsonObject.longAt(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
}
