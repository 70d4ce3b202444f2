/*
 * First run after sign-in: the name (prefilled from the account), the base currency and whether
 * to start with sample data. store.completeOnboarding saves them, which sets hasOnboarded and
 * lets the gate move on to the main shell.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore

@Composable
fun SetupScreen() {
    val store = LocalStore.current
    var name by rememberSaveable { mutableStateOf(store.auth.currentAccount?.fullName.orEmpty()) }
    var currency by rememberSaveable { mutableStateOf(store.settings.baseCurrency) }
    var sample by rememberSaveable { mutableStateOf(false) }
    val currencies = remember { CurrencyCode.entries.sortedWith(CurrencyNameComparator()) }

    AuthScaffold("Let's set things up", null, busy = false) {
        FormSection("Your name") { item { FormTextField(name, { name = it }, "Name") } }
        FormSection("Currency", footer = "Totals and net worth are shown in this currency.") {
            item { FormPicker("Base currency", currencies, currency, { "${it.name} · ${it.currencyName}" }, onSelect = { currency = it }) }
        }
        FormSection {
            item { FormToggle("Start with sample data", sample, { sample = it }, "Example bills, goals and holdings to explore.") }
        }
        PrimaryButton("Get started", Modifier.fillMaxWidth(), enabled = name.isNotBlank()) {
            store.completeOnboarding(name.trim(), currency, sample)
        }
    }
}
