/*
 * Holds the user's app preferences as one immutable record that kotlinx.serialization can encode
 * and decode. Every property has a default, so an empty settings object is complete on its own.
 * Changes are made by building a new instance, usually with the data class copy function, rather
 * than by changing fields.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding stays valid when stored data lacks some keys.
 * Each missing key takes the default written beside it, for example reminderHour becomes 9 and
 * budgetWarnPercent becomes 80.
 */
@Serializable
data class AppSettings(
    val userName: String = "",
    val baseCurrency: CurrencyCode = CurrencyCode.KES,
    val appearance: Appearance = Appearance.DARK,
    val hasOnboarded: Boolean = false,
    val notificationsEnabled: Boolean = false,
    /** Day offsets at which reminders fire. */
    val defaultReminderOffsets: List<Int> = listOf(7, 3, 1, 0, -1),
    /** Hour of day when reminders are delivered. */
    val reminderHour: Int = 9,
    /** Monthly spending budget in the base currency. */
    @Serializable(with = BigDecimalSerializer::class)
    val monthlyBudget: BigDecimal = BigDecimal.ZERO,
    /** Stored under the key "plan". */
    @SerialName("plan")
    val legacyPlan: WealthPlan = WealthPlan.FREE,
    /** Time-zone id, or null when none is set. */
    val timeZone: String? = null,
    val lockScreenDetails: Boolean = false,
    /** Plans the user asked to be notified about. */
    val notifyMePlans: List<WealthPlan> = emptyList(),
    /** Notice text waiting to be shown, or null. */
    val pendingNotice: String? = null,
    /** Warn at this percentage of the budget. */
    val budgetWarnPercent: Int = 80,
    /** Alert at this percentage of the budget. */
    val budgetAlertPercent: Int = 100,
    /** Time of SMS import consent, or null if not given. */
    val smsConsentAt: Long? = null,
    /** Per-sender SMS import settings. */
    val smsImports: Map<String, Int> = emptyMap(),
)
