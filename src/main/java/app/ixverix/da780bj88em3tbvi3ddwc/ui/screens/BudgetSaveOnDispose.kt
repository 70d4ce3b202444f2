/*
 * Persists the edited monthly budget when the screen leaves the composition, reading the latest
 * value of the text state at dispose time.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore

import java.math.BigDecimal

/**
 * Saves the typed budget when the screen leaves the composition, if it is not negative
 * and differs from the stored one.
 */
class BudgetSaveOnDispose(
    private val store: WealthStore,
    private val latestBudget: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null parse becomes zero, which is saved whenever the stored budget is nonzero.
        val parsed = Fmt.parseDecimal(latestBudget.value) ?: BigDecimal.ZERO
        // compareTo ignores scale: 100.00 against a stored 100 writes nothing.
        if (parsed.signum() >= 0 && parsed.compareTo(store.settings.monthlyBudget) != 0) {
            store.updateSettings(BudgetSettingsUpdate(parsed))
        }
    }
}
