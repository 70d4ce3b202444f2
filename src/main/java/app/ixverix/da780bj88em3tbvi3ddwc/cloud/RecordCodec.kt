/*
 * Translates a whole WealthData snapshot to and from per-item JSON records, and back again one
 * record at a time, for syncing. explode splits a snapshot into records, one per item plus a
 * settings record, each tagged with its share info. put, remove and has then apply or query single
 * records against a snapshot, matching on the same string kind. canonical, payload and unpayload
 * normalise a record's JSON and wrap it in an id-plus-data envelope. The companion derives stable
 * server ids and resolves share info that is inherited from linked bills.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.CashFlowItem
import app.ixverix.da780bj88em3tbvi3ddwc.data.CategoryBudget
import app.ixverix.da780bj88em3tbvi3ddwc.data.ExchangeRate
import app.ixverix.da780bj88em3tbvi3ddwc.data.Goal
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.Payment
import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.VaultDocument
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthData

import java.util.UUID

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Converts between the [WealthData] snapshot and a flat map of per-kind
 * records, keyed by each record's key.
 *
 * Each record's `content` is the JSON of that item; settings are a singleton
 * record.
 *
 * `canonical(kind, json)` re-serialises a value into a stable form.
 */
class RecordCodec(private val json: Json) {

    /**
     * Encodes with the injected Json instance, so every method here shares one configuration.
     */
    private fun <T> enc(s: KSerializer<T>, v: T) = json.encodeToString(s, v)

    /** Explode a snapshot into its feature records. */
    fun explode(d: WealthData): Map<String, LocalRecord> {
        // A LinkedHashMap keeps records in kind order. If two items produce the same key, the
        // later one overwrites the earlier but keeps the earlier one's position.
        val out = LinkedHashMap<String, LocalRecord>()
        fun put(kind: String, id: String, content: String) {
            // Share info is resolved against the full snapshot, so a payment, txn or document can
            // take the share info of its linked bill.
            val rec = LocalRecord(kind, id, content, effectiveShare(d, kind, id))
            out[rec.key] = rec
        }
        d.bills.forEach { put("bill", it.id, enc(Bill.serializer(), it)) }
        d.payments.forEach { put("payment", it.id, enc(Payment.serializer(), it)) }
        d.transactions.forEach { put("txn", it.id, enc(Transaction.serializer(), it)) }
        d.holdings.forEach { put("holding", it.id, enc(Holding.serializer(), it)) }
        d.goals.forEach { put("goal", it.id, enc(Goal.serializer(), it)) }
        d.cashFlow.forEach { put("cashflow", it.id, enc(CashFlowItem.serializer(), it)) }
        d.documents.forEach { put("document", it.id, enc(VaultDocument.serializer(), it)) }
        // Rates have no id field, so the currency name is used as the local id, matching put,
        // remove, has and localIdOf.
        d.rates.forEach { put("rate", it.currency.name, enc(ExchangeRate.serializer(), it)) }
        d.customCategories.forEach { put("category", it.id, enc(BudgetCategory.serializer(), it)) }
        // Budgets are keyed by categoryID, so there is at most one budget record per category.
        d.budgets.forEach { put("budget", it.categoryID, enc(CategoryBudget.serializer(), it)) }
        // Exactly one settings record is always emitted, with the fixed id "settings", even when
        // every other list is empty.
        put("settings", "settings", enc(SyncedSettings.serializer(), SyncedSettings.of(d.settings)))
        return out
    }

    /**
     * Re-serialise a decoded value so the string is canonical. Returns null when
     * [kind] is unknown or [content] doesn't decode as that type.
     */
    fun canonical(kind: String, content: String): String? = runCatching {
        // Decoding and then re-encoding with the same serializer ignores whitespace and input key
        // order. Two texts of the same item therefore compare equal as strings. Any decode failure
        // is caught by runCatching and becomes null.
        when (kind) {
            "bill" -> enc(Bill.serializer(), json.decodeFromString(Bill.serializer(), content))
            "payment" -> enc(Payment.serializer(), json.decodeFromString(Payment.serializer(), content))
            "txn" -> enc(Transaction.serializer(), json.decodeFromString(Transaction.serializer(), content))
            "holding" -> enc(Holding.serializer(), json.decodeFromString(Holding.serializer(), content))
            "goal" -> enc(Goal.serializer(), json.decodeFromString(Goal.serializer(), content))
            "cashflow" -> enc(CashFlowItem.serializer(), json.decodeFromString(CashFlowItem.serializer(), content))
            "document" -> enc(VaultDocument.serializer(), json.decodeFromString(VaultDocument.serializer(), content))
            "rate" -> enc(ExchangeRate.serializer(), json.decodeFromString(ExchangeRate.serializer(), content))
            "category" -> enc(BudgetCategory.serializer(), json.decodeFromString(BudgetCategory.serializer(), content))
            "budget" -> enc(CategoryBudget.serializer(), json.decodeFromString(CategoryBudget.serializer(), content))
            "settings" -> enc(SyncedSettings.serializer(), json.decodeFromString(SyncedSettings.serializer(), content))
            else -> null
        }
    }.getOrNull()

    // ── Apply records back into a snapshot ─────────────────────────────────

    private inline fun <T> List<T>.upsert(item: T, id: (T) -> String): List<T> {
        // Only the first element with a matching id is replaced; any later duplicates stay as they
        // are.
        val idx = indexOfFirst { id(it) == id(item) }
        // For example, with [a(id=1), b(id=2)], an item with id 2 replaces b at index 1, and an
        // item with id 3 is appended. The receiver list is never modified in place.
        return if (idx < 0) this + item else toMutableList().also { it[idx] = item }
    }

    /** Decode [content] for [kind] and upsert it into [d]. Returns null on bad JSON / unknown kind. */
    fun put(d: WealthData, kind: String, content: String): WealthData? = runCatching {
        // The snapshot is copied, never mutated, so a null result for bad JSON or an unknown kind
        // leaves the caller's d unchanged.
        when (kind) {
            "bill" -> d.copy(bills = d.bills.upsert(json.decodeFromString(Bill.serializer(), content)) { it.id })
            "payment" -> d.copy(payments = d.payments.upsert(json.decodeFromString(Payment.serializer(), content)) { it.id })
            "txn" -> d.copy(transactions = d.transactions.upsert(json.decodeFromString(Transaction.serializer(), content)) { it.id })
            "holding" -> d.copy(holdings = d.holdings.upsert(json.decodeFromString(Holding.serializer(), content)) { it.id })
            "goal" -> d.copy(goals = d.goals.upsert(json.decodeFromString(Goal.serializer(), content)) { it.id })
            "cashflow" -> d.copy(cashFlow = d.cashFlow.upsert(json.decodeFromString(CashFlowItem.serializer(), content)) { it.id })
            "document" -> d.copy(documents = d.documents.upsert(json.decodeFromString(VaultDocument.serializer(), content)) { it.id })
            "rate" -> d.copy(rates = d.rates.upsert(json.decodeFromString(ExchangeRate.serializer(), content)) { it.currency.name })
            "category" -> d.copy(customCategories = d.customCategories.upsert(json.decodeFromString(BudgetCategory.serializer(), content)) { it.id })
            "budget" -> d.copy(budgets = d.budgets.upsert(json.decodeFromString(CategoryBudget.serializer(), content)) { it.categoryID })
            "settings" -> d.copy(settings = json.decodeFromString(SyncedSettings.serializer(), content).applyTo(d.settings))
            else -> null
        }
    }.getOrNull()

    /** Remove the record [localId] of [kind] from [d] (and any of its sharing entry). */
    fun remove(d: WealthData, kind: String, localId: String): WealthData {
        // Settings and unknown kinds fall to the else branch and leave the lists untouched, but
        // the sharing entry below is still removed.
        val without = when (kind) {
            "bill" -> d.copy(bills = d.bills.filterNot { it.id == localId })
            "payment" -> d.copy(payments = d.payments.filterNot { it.id == localId })
            "txn" -> d.copy(transactions = d.transactions.filterNot { it.id == localId })
            "holding" -> d.copy(holdings = d.holdings.filterNot { it.id == localId })
            "goal" -> d.copy(goals = d.goals.filterNot { it.id == localId })
            "cashflow" -> d.copy(cashFlow = d.cashFlow.filterNot { it.id == localId })
            "document" -> d.copy(documents = d.documents.filterNot { it.id == localId })
            "rate" -> d.copy(rates = d.rates.filterNot { it.currency.name == localId })
            "category" -> d.copy(customCategories = d.customCategories.filterNot { it.id == localId })
            "budget" -> d.copy(budgets = d.budgets.filterNot { it.categoryID == localId })
            else -> d
        }
        val skey = ShareInfo.key(kind, localId)
        // Copies only when a sharing entry exists, so removing an unshared record does not rebuild
        // the sharing map.
        return if (without.sharing.containsKey(skey)) without.copy(sharing = without.sharing - skey) else without
    }

    /**
     * Settings count as always present, because explode always emits them and they cannot be
     * removed.
     */
    fun has(d: WealthData, kind: String, localId: String): Boolean = when (kind) {
        "bill" -> d.bills.any { it.id == localId }
        "payment" -> d.payments.any { it.id == localId }
        "txn" -> d.transactions.any { it.id == localId }
        "holding" -> d.holdings.any { it.id == localId }
        "goal" -> d.goals.any { it.id == localId }
        "cashflow" -> d.cashFlow.any { it.id == localId }
        "document" -> d.documents.any { it.id == localId }
        "rate" -> d.rates.any { it.currency.name == localId }
        "category" -> d.customCategories.any { it.id == localId }
        "budget" -> d.budgets.any { it.categoryID == localId }
        "settings" -> true
        else -> false
    }

    // ── Plaintext envelope + record metadata ───────────────────────────────
    //
    // See [payload] / [unpayload] and [localIdOf] / [title].

    /** The local id of a record, parsed from its plaintext [content]. */
    fun localIdOf(kind: String, content: String): String? = runCatching {
        // A non-object root makes jsonObject throw, which the surrounding runCatching turns into
        // null.
        val obj = json.parseToJsonElement(content).jsonObject
        // The id fields read here must match those used by explode: categoryID for budgets,
        // currency for rates, and a fixed "settings" id.
        when (kind) {
            "budget" -> obj.s("categoryID")
            "rate" -> obj.s("currency")
            "settings" -> "settings"
            else -> obj.s("id")
        }
    }.getOrNull()

    /**
     * Returns null when the key is missing, holds an object or array, or is JSON null.
     */
    private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /** A short human label for a record, pulled from its plaintext [content]. */
    fun title(kind: String, content: String?): String {
        // With no content or unparsable content, the fallback is the generic label for the kind.
        if (content == null) return Kinds.label(kind)
        val obj = runCatching { json.parseToJsonElement(content).jsonObject }.getOrNull()
            ?: return Kinds.label(kind)
        // A blank or whitespace-only field counts as missing, so it falls back to the kind label
        // instead of showing an empty title.
        fun nonBlank(key: String) = obj.s(key)?.takeIf { it.isNotBlank() }
        val raw = when (kind) {
            "txn" -> nonBlank("title")
            "payment" -> nonBlank("billName")?.let { "Payment · $it" }
            "budget" -> nonBlank("categoryID")?.let { "Budget · $it" }
            "settings" -> "Settings"
            "rate" -> nonBlank("currency")?.let { "$it rate" }
            "document" -> nonBlank("title")
            else -> nonBlank("name")
        }
        // Truncated to 80 characters. For example, a payment whose billName is "Rent" gives
        // "Payment · Rent".
        return (raw ?: Kinds.label(kind)).take(80)
    }

    /**
     * Build the plaintext envelope for a record: `{"id": <local_id>, "d":
     * <local JSON>}`.
     */
    fun payload(localId: String, content: String): String = buildJsonObject {
        put("id", localId)
        // Content is embedded as a parsed JSON element, not as a quoted string. Invalid content
        // throws here, because this method does not catch it.
        put("d", json.parseToJsonElement(content))
    }.toString()

    /** Reverse of [payload]: `local_id` + re-canonicalised content, or null on bad data. */
    fun unpayload(kind: String, plain: String): Pair<String, String>? = runCatching {
        val obj = json.parseToJsonElement(plain).jsonObject
        // The data part must be a JSON object; anything else makes the whole result null.
        val content = obj["d"] as? JsonObject ?: return null
        // The content is re-canonicalised, so the returned string matches what canonical and
        // explode produce for the same item.
        val canonicalJson = canonical(kind, content.toString()) ?: return null
        // The envelope id takes priority, and the content's own id field is only a fallback when
        // the envelope has no usable id.
        val localId = (obj["id"] as? JsonPrimitive)?.contentOrNull
            ?: localIdOf(kind, canonicalJson) ?: return null
        localId to canonicalJson
    }.getOrNull()

    companion object {
        /**
         * Resolve the server `id` for a record carrying the account-local [localId].
         *
         * A valid UUID is used verbatim (lowercased); anything else (budget
         * categories, `"settings"`, any other non-UUID id) is hashed into a
         * stable name-based UUID namespaced by account + kind, so it is
         * identical across devices.
         */
        fun recordId(accountId: String, kind: String, localId: String): String {
            // UUID.fromString also accepts non-canonical forms, so the round-trip below checks
            // that the text really is a canonical UUID.
            val canonical = runCatching { UUID.fromString(localId) }
                .getOrNull()
                ?.toString()
                ?.lowercase()
            // An uppercase UUID passes and is returned lowercased. "1-2-3-4-5" parses but prints
            // as "00000001-0002-0003-0004-000000000005", does not match, and is hashed instead.
            if (canonical != null && canonical.equals(localId, ignoreCase = true)) return canonical
            // Name-based fallback. UUID.nameUUIDFromBytes is type-3 and
            // deterministic in its input, so the same (account, kind, localId)
            // yields the same id everywhere.
            return UUID.nameUUIDFromBytes("$accountId|$kind|$localId".toByteArray()).toString()
        }

        /**
         * Look up a feature record's share info. Only shareable kinds have any;
         * the kinds with a linked bill (payment→billID, txn→linkedBillID,
         * document→linkedBillID) take that bill's share info while the bill
         * still exists.
         */
        fun effectiveShare(d: WealthData, kind: String, localId: String): ShareInfo? {
            // Non-shareable kinds never carry share info, even if a sharing entry exists under
            // their key.
            if (kind !in Kinds.shareable) return null
            val linkedBillId: String? = when (kind) {
                "payment" -> d.payments.firstOrNull { it.id == localId }?.billID
                "txn" -> d.transactions.firstOrNull { it.id == localId }?.linkedBillID
                "document" -> d.documents.firstOrNull { it.id == localId }?.linkedBillID
                else -> null
            }
            // The bill must still exist in this snapshot. If it was deleted, the item falls back
            // to its own sharing entry.
            if (linkedBillId != null && d.bills.any { it.id == linkedBillId }) {
                // When the linked bill exists, its entry is returned even if it is null; the
                // item's own entry is not consulted then.
                return d.sharing[ShareInfo.key("bill", linkedBillId)]
            }
            return d.sharing[ShareInfo.key(kind, localId)]
        }
    }
}
