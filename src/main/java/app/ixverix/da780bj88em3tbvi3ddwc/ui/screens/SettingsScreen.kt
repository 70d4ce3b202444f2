/*
 * App settings: appearance, which reminder offsets new bills get, what the lock
 * screen shows, the monthly budget (saved by BudgetSaveOnDispose when the screen closes), the time
 * zone, SMS consent, and loading sample data or erasing everything.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import app.ixverix.da780bj88em3tbvi3ddwc.data.Appearance
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.reminderOffsets
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import java.time.ZoneId

private enum class SettingsAsk { SMS, SAMPLE, ERASE }

@Composable
fun SettingsScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val settings = store.settings
    val budget = remember { mutableStateOf(if (settings.monthlyBudget.signum() == 0) "" else Fmt.editAmount(settings.monthlyBudget)) }
    DisposableEffect(Unit) { BudgetSaveOnDispose(store, budget) }
    var ask by remember { mutableStateOf<SettingsAsk?>(null) }
    val zones = remember { ZoneId.getAvailableZoneIds().sorted() }

    DetailScaffold("Settings", onBack = { nav.back() }) {
        Segmented(Appearance.entries, settings.appearance, { it.label }) { a ->
            store.updateSettings { it.copy(appearance = a) }
        }

        FormSection("Reminders", footer = "New bills start with these reminders.") {
            reminderOffsets(settings.defaultReminderOffsets) { offsets ->
                store.updateSettings { it.copy(defaultReminderOffsets = offsets) }
            }
        }

        FormSection("Lock screen", footer = "Off: reminders only say a payment is due.") {
            item {
                FormToggle("Show bill names and amounts", settings.lockScreenDetails, { on ->
                    store.updateSettings { it.copy(lockScreenDetails = on) }
                })
            }
        }

        FormSection("Monthly budget", footer = "Saved when you leave this screen.") {
            item {
                FormTextField(budget.value, { budget.value = it }, "Budget", trailing = store.base.name,
                    keyboardType = KeyboardType.Decimal, numberOnly = true, autoNumberFormat = true)
            }
        }

        FormSection("Time zone", footer = "Changing it moves your dates to the new zone.") {
            item { FormPicker("Time zone", zones, store.getTimeZone().id, { it }) { store.setTimeZone(it) } }
        }

        FormSection("Data") {
            if (store.smsConsentGiven) item { FormButtonRow("Withdraw SMS import consent", Icons.Rounded.Sms) { ask = SettingsAsk.SMS } }
            item { FormButtonRow("Load sample data", Icons.Rounded.Science) { ask = SettingsAsk.SAMPLE } }
            item { FormButtonRow("Erase all data", Icons.Rounded.DeleteForever, W.c.coralText) { ask = SettingsAsk.ERASE } }
        }
    }

    when (ask) {
        SettingsAsk.SMS -> ConfirmDialog("Withdraw SMS consent?", "Records already imported are kept.", "Withdraw",
            onConfirm = { store.withdrawSmsConsent() }, onDismiss = { ask = null })
        SettingsAsk.SAMPLE -> ConfirmDialog("Load sample data?", "Fictional records replace the ones on this phone.", "Load",
            onConfirm = { store.loadSampleData(DateUtil.now()) }, onDismiss = { ask = null })
        SettingsAsk.ERASE -> ConfirmDialog("Erase all data?", "Every record and document is removed from this phone. This can't be undone.", "Erase",
            onConfirm = { store.eraseAllData() }, onDismiss = { ask = null })
        null -> Unit
    }
}
