/*
 * Converts notification rows held as JSON objects into inbox items and preferences, and writes
 * preferences and reminder slots back as flat objects with ISO-8601 UTC times. Reminder slots come
 * from each bill's reminder dates; they are limited to a time window, deduplicated, sorted and
 * capped before slotsJson serializes them. A device hash gives a stable key per installation and
 * account.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.RecurrenceEngine
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Rows, preferences and reminder math for push notifications.
 *
 * Reminder slots carry only a kind and a send time; inbox items carry
 * plain-text labels.
 */
object NotifyRows {

    // ---- public inbox ---------------------------------------------------

    /** Parses one inbox row; missing fields fall back to empty values. */
    fun inbox(o: JsonObject) = InboxItem(
        id = (o["id"] as? JsonPrimitive)?.longOrNull ?: 0L,
        category = o.stringValue("category") ?: "account",
        kind = o.stringValue("kind") ?: "",
        title = o.stringValue("title") ?: "",
        body = o.stringValue("body") ?: "",
        createdAt = CloudErrors.time(o.stringValue("created_at")) ?: 0L,
        read = o.stringValue("read_at") != null,
    )

    // ---- preferences ----------------------------------------------------

    /** `null` falls back to the [NotificationPrefs] defaults. */
    fun prefs(o: JsonObject?) = if (o == null) {
        NotificationPrefs()
    } else NotificationPrefs(
        householdEmail = o.boolOrNull("household_email") ?: true,
        householdInApp = o.boolOrNull("household_inapp") ?: true,
        securityInApp = o.boolOrNull("security_inapp") ?: true,
        signInAlerts = o.boolOrNull("signin_alerts") ?: false,
        reminderEmail = o.boolOrNull("reminder_email") ?: false,
    )

    fun prefsJson(userId: String, p: NotificationPrefs) = buildJsonObject {
        put("user_id", userId)
        put("household_email", p.householdEmail)
        put("household_inapp", p.householdInApp)
        put("security_inapp", p.securityInApp)
        put("signin_alerts", p.signInAlerts)
        put("reminder_email", p.reminderEmail)
        put("updated_at", java.time.Instant.now().toString())
    }

    // ---- reminder slots ---------------------------------------------------

    /** The generic reminder kind for a bill's category group. */
    fun kindOf(bill: Bill): String = when (bill.category.group) {
        BillGroup.LOANS -> "loan"
        BillGroup.INSURANCE -> "insurance"
        BillGroup.SUBSCRIPTIONS -> "subscription"
        else -> "bill"
    }

    /**
     * The distinct reminder instants within [days] of [now] for every bill,
     * taken from [RecurrenceEngine.reminderDates]. A slot on or after the
     * day following the bill's due date is marked overdue. Generic by
     * design: the payload is a kind and a time, never names, amounts or
     * payees. Returns at most [max], earliest first.
     */
    fun reminderSlots(
        bills: List<Bill>,
        hour: Int,
        now: Long = DateUtil.now(),
        days: Int = 60,
        max: Int = 300,
    ): List<ReminderSlot> {
        // This is the window end in epoch milliseconds. Days is widened to Long before multiplying
        // so the product cannot overflow Int; for example, 60 days gives now plus 5,184,000,000.
        val horizon = now + days.toLong() * 86_400_000L
        // A set keeps one entry when several bills produce equal slots, which is likely because
        // slots carry only a kind and a time.
        val seen = mutableSetOf<ReminderSlot>()
        for (bill in bills) {
            // This is midnight at the start of the day after the due date. For a bill due on the
            // 10th at 14:00, a reminder at 09:00 on the 11th is overdue, while one at 09:00 on the
            // 10th is not.
            val tomorrow = DateUtil.addDays(DateUtil.startOfDay(bill.nextDueDate), 1)
            for (at in RecurrenceEngine.reminderDates(bill, hour, now)) {
                // A slot exactly at the horizon is kept, and later ones are dropped.
                if (at <= horizon) seen.add(ReminderSlot(kindOf(bill), at, at >= tomorrow))
            }
        }
        // Sorting before take keeps the earliest slots: with 350 slots and max 300, the 50 latest
        // are dropped.
        return seen.sortedBy { it.sendAt }.take(max)
    }

    /** Serializes [slots] as kind / send_at / overdue objects. */
    fun slotsJson(slots: List<ReminderSlot>): JsonArray = JsonArray(slots.map { s ->
        buildJsonObject {
            put("kind", s.kind)
            put("send_at", java.time.Instant.ofEpochMilli(s.sendAt).toString())
            put("overdue", s.overdue)
        }
    })

    // ---- device identity ------------------------------------------------

    /**
     * Dedup key for push deliveries: a hex SHA-256 of installation and
     * account, so the install id itself is never sent.
     */
    fun deviceHash(installId: String, userId: String): String {
        // The hash is deterministic, so the same install and user always give the same key, while
        // different accounts on one install give different keys.
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest("pesaos-device:$installId:$userId".toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, negative bytes included,
        // so the result is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ---- json plumbing ----------------------------------------------------

    private fun JsonObject.stringValue(k: String): String? =
        (get(k) as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.contentOrNull

    /**
     * booleanOrNull accepts only the content true or false, quoted or not; anything else,
     * including JSON null, yields null so the caller's default applies.
     */
    private fun JsonObject.boolOrNull(k: String): Boolean? =
        (get(k) as? JsonPrimitive)?.booleanOrNull
}
