/*
 * Carries the part of the local AppSettings that is synced to the cloud, serialized with
 * kotlinx.serialization and a custom BigDecimal serializer for the budget. `of` takes these seven
 * fields from the local settings, and `applyTo` writes them back through `copy`, so every other
 * local field stays as it was. The constructor defaults let a payload that lacks some fields still
 * decode.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.AppSettings
import app.ixverix.da780bj88em3tbvi3ddwc.data.BigDecimalSerializer
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * The cloud-synced subset of user preferences.
 */
@Serializable
data class SyncedSettings(
    val userName: String = "",
    val baseCurrency: CurrencyCode = CurrencyCode.KES,
    @Serializable(with = BigDecimalSerializer::class)
    val monthlyBudget: BigDecimal = BigDecimal.ZERO,
    /** Null keeps the local settings' zone when applied. */
    val timeZone: String? = null,
    val defaultReminderOffsets: List<Int> = listOf(7, 3, 1, 0, -1),
    val budgetWarnPercent: Int = 80,
    val budgetAlertPercent: Int = 100,
) {
    /** The settings with this synced subset applied over the local prefs. */
    fun applyTo(s: AppSettings): AppSettings = s.copy(
        userName = userName,
        baseCurrency = baseCurrency,
        monthlyBudget = monthlyBudget,
        timeZone = timeZone ?: s.timeZone,
        defaultReminderOffsets = defaultReminderOffsets,
        budgetWarnPercent = budgetWarnPercent,
        budgetAlertPercent = budgetAlertPercent,
    )

    companion object {
        // Mirrors `applyTo` field for field, so a synced field must be added to both functions or
        // it will be lost on one side of the round trip.
        fun of(s: AppSettings) = SyncedSettings(
            userName = s.userName,
            baseCurrency = s.baseCurrency,
            monthlyBudget = s.monthlyBudget,
            timeZone = s.timeZone,
            defaultReminderOffsets = s.defaultReminderOffsets,
            budgetWarnPercent = s.budgetWarnPercent,
            budgetAlertPercent = s.budgetAlertPercent,
        )
    }
}
