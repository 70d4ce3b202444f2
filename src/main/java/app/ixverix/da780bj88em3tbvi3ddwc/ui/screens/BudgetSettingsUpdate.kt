/*
 * Settings transform that replaces only monthlyBudget with the given amount and keeps every other
 * field through copy.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.data.AppSettings

import java.math.BigDecimal

internal class BudgetSettingsUpdate(private val budget: BigDecimal) :
    (AppSettings) -> AppSettings {
    override fun invoke(settings: AppSettings): AppSettings =
        settings.copy(monthlyBudget = budget)
}
