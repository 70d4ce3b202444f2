/*
 * The profile: the signed-in account and its name, the app lock (phone screen lock, PIN, timeout),
 * exchange rates against the base currency, reminders on or off and their hour, the security and change logs,
 * the plan, and links to the other account screens. Risky steps (turning a lock off, changing the
 * PIN, clearing the vault) pass ReauthGate first; signing out with removal and deleting the
 * account ask for the password.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.CurrencyExchange
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.security.LockTimeout
import app.ixverix.da780bj88em3tbvi3ddwc.security.SystemAuth
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormStepper
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.InfoRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.NavRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W

/** What ReauthGate says for each risky step. */
private val ProfileRisk.reason: String
    get() = when (this) {
        ProfileRisk.SYSTEM_OFF -> "Turn off unlocking with your phone's screen lock"
        ProfileRisk.PIN_OFF -> "Remove your app PIN"
        ProfileRisk.PIN_CHANGE -> "Change your app PIN"
        ProfileRisk.CLEAR_VAULT -> "Delete every document in your vault"
    }

/**
 * Each sheet and dialog is driven by one nullable or boolean state below. They are drawn after the
 * scaffold so they appear over it.
 */
@Composable
fun ProfileScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val context = LocalContext.current
    // When no account is signed in, the name field starts empty, the Save button never shows and
    // the email row is blank.
    val account = store.auth.currentAccount
    val lock = store.lock.config
    // Keying on the stored name resets the field whenever that name changes, for example after a
    // save. Typed edits are kept across other recompositions.
    var name by remember(account?.fullName) { mutableStateOf(account?.fullName.orEmpty()) }
    var systemAvailable by remember { mutableStateOf(SystemAuth.available(context)) }
    // A screen lock set up in the phone's settings shows when the user comes back.
    LifecycleResumeEffect(Unit) {
        // The availability check is redone on every resume.
        systemAvailable = SystemAuth.available(context)
        PauseOrDisposeEffect(this)
    }
    // Only one risky step can be pending at a time. Setting it opens ReauthGate, and the step runs
    // from onPassed.
    var risk by remember { mutableStateOf<ProfileRisk?>(null) }
    var pinSheet by remember { mutableStateOf(false) }
    var rateSheet by remember { mutableStateOf<CurrencyCode?>(null) }
    var signOutAsk by remember { mutableStateOf(false) }
    var removeAsk by remember { mutableStateOf(false) }
    var deleteAsk by remember { mutableStateOf(false) }

    DetailScaffold("Profile", onBack = { nav.back() }) {
        FormSection("Account") {
            item { FormTextField(name, { name = it }, "Your name") }
            // Save appears only for a non-blank name that differs once trimmed. For example, with
            // a stored name "Ana", typing "Ana " shows no button. updateName receives the text
            // untrimmed.
            if (account != null && name.trim() != account.fullName && name.isNotBlank()) {
                item { FormButtonRow("Save name") { store.auth.updateName(name) } }
            }
            item { InfoRow(Icons.Rounded.Email, "Email", account?.email.orEmpty()) }
            if (!account?.phone.isNullOrEmpty()) item { InfoRow(Icons.Rounded.Phone, "Phone", account?.phone.orEmpty()) }
        }

        FormSection("Plan") {
            item {
                NavRow(Icons.Rounded.Star, store.plan.label, store.plan.tagline,
                    if (store.planIsTest) "Test" else "", Brand.violet) { nav.push("plans") }
            }
        }

        FormSection("App lock", footer = if (lock.enabled) null else "The app lock is off.") {
            item {
                // Turning the switch on does nothing if the phone has no screen lock, so the
                // toggle stays off because it reflects lock.useSystem. Turning it off goes through
                // ReauthGate first.
                FormToggle("Unlock with phone screen lock", lock.useSystem, { on ->
                    if (on) { if (systemAvailable) store.setSystemLock(true) } else risk = ProfileRisk.SYSTEM_OFF
                }, subtitle = "Fingerprint, face or your phone's PIN")
            }
            if (!systemAvailable) item(ComposableSingletonsProfileScreenKt.screenLockNoteLambda)
            // Setting a first PIN opens the sheet directly. Changing or removing an existing PIN
            // passes ReauthGate first.
            if (lock.pin == null) {
                item { FormButtonRow("Set a PIN", Icons.Rounded.Lock) { pinSheet = true } }
            } else {
                item { FormButtonRow("Change PIN", Icons.Rounded.Lock) { risk = ProfileRisk.PIN_CHANGE } }
                item { FormButtonRow("Remove PIN", Icons.Rounded.Delete, W.c.coralText) { risk = ProfileRisk.PIN_OFF } }
            }
            item {
                FormPicker("Lock after", LockTimeout.entries, lock.timeout, { it.label }) { store.setLockTimeout(it) }
            }
        }

        FormSection("Exchange rates", footer = "What one unit is worth in ${store.base.name}.") {
            // Only currencies in use are listed, ordered by CurrencyNameComparator. Each row opens
            // the rate sheet on that currency.
            store.getCurrenciesInUse().sortedWith(CurrencyNameComparator()).forEach { cur ->
                item {
                    val rate = store.rateInBase(cur)
                    val date = store.pairDate(cur)
                    // A missing date shows "No rate", and a missing rate shows "Add" as the
                    // trailing value.
                    NavRow(Icons.Rounded.CurrencyExchange, cur.name, date?.let { "Rate from ${Fmt.mediumDate(it)}" } ?: "No rate",
                        rate?.let { Fmt.money(it, store.base) } ?: "Add", Brand.blue) { rateSheet = cur }
                }
            }
            // The sheet starts on the first currency that isn't the base, and its picker lets the
            // user change it.
            item { FormButtonRow("Add a rate", Icons.Rounded.CurrencyExchange) { rateSheet = CurrencyCode.entries.first { it != store.base } } }
        }

        FormSection("Notifications") {
            item {
                FormToggle("Bill reminders on this phone", store.settings.notificationsEnabled, { on ->
                    store.updateSettings { it.copy(notificationsEnabled = on) }
                })
            }
            item {
                // The hour is limited to 0..23 and padded to two digits, so 7 shows as "Remind at
                // 07:00".
                FormStepper("Remind at %02d:00".format(store.settings.reminderHour), store.settings.reminderHour, 0..23) { h ->
                    store.updateSettings { it.copy(reminderHour = h) }
                }
            }
            item { FormButtonRow("Email & inbox", Icons.Rounded.Notifications) { nav.push("notifications") } }
        }

        FormSection("More") {
            item { FormButtonRow("Settings", Icons.Rounded.Settings) { nav.push("settings") } }
            item { FormButtonRow("Cloud sync", Icons.Rounded.Cloud) { nav.push("cloud") } }
            item { FormButtonRow("Household", Icons.Rounded.Groups) { nav.push("household") } }
            item { FormButtonRow("Backup", Icons.Rounded.Backup) { nav.push("backup") } }
            item { FormButtonRow("Recently deleted", Icons.Rounded.History) { nav.push("recentlyDeleted") } }
        }

        // Read so a new entry redraws the log.
        store.securityLogVersion
        // The log shows the newest 20 events, and the section is hidden when there are none.
        val events = store.securityEvents().sortedByDescending { it.at }.take(20)
        if (events.isNotEmpty()) FormSection("Security log") {
            events.forEach { e -> item { InfoRow(Icons.Rounded.Shield, e.kind.label, Fmt.mediumDate(e.at) + ", " + Fmt.time(e.at)) } }
        }
        // The change log likewise keeps the 20 newest audit entries by date.
        val changes = store.audit.sortedByDescending { it.date }.take(20)
        if (changes.isNotEmpty()) FormSection("Change log") {
            changes.forEach { a -> item { InfoRow(Icons.Rounded.History, a.action, a.detail) } }
        }

        // Clearing the vault passes ReauthGate. Sign out asks for confirmation, and account
        // deletion asks for the password.
        FormSection("Danger zone") {
            item { FormButtonRow("Clear the vault", Icons.Rounded.Delete, W.c.coralText) { risk = ProfileRisk.CLEAR_VAULT } }
            item { FormButtonRow("Sign out", Icons.AutoMirrored.Rounded.Logout, W.c.coralText) { signOutAsk = true } }
            item { FormButtonRow("Delete account", Icons.Rounded.DeleteForever, W.c.coralText) { deleteAsk = true } }
        }
    }

    // onPassed runs the stored step. PIN_CHANGE only opens the PIN sheet, and setPin does the
    // change when that sheet saves. onDismiss clears risk, which closes the gate.
    risk?.let { r ->
        ReauthGate(store, r.reason, onPassed = {
            when (r) {
                // Without a PIN, turning the phone lock off turns the whole lock off.
                ProfileRisk.SYSTEM_OFF -> if (lock.pin != null) store.setSystemLock(false) else store.turnOffLock()
                // Removing the PIN uses ReauthGate but no PinSheet.
                ProfileRisk.PIN_OFF -> store.removePin()
                ProfileRisk.PIN_CHANGE -> pinSheet = true
                ProfileRisk.CLEAR_VAULT -> store.clearVault()
            }
        }, onDismiss = { risk = null })
    }
    // The toast is shown only when setPin returns true. The sheet closes either way, because
    // PinSheet dismisses itself after onSave.
    if (pinSheet) PinSheet(onDismiss = { pinSheet = false }) { pin ->
        if (store.setPin(pin)) store.showToast("PIN set")
    }
    rateSheet?.let { RateSheet(it, onDismiss = { rateSheet = null }) }
    if (signOutAsk) {
        // The secondary action only opens the password dialog below; nothing is removed until that
        // dialog passes.
        ConfirmDialog("Sign out?", "Your records stay on this phone unless you remove them.", "Sign out",
            secondary = "Remove from this phone", onSecondary = { removeAsk = true },
            onConfirm = { store.signOut() }, onDismiss = { signOutAsk = false })
    }
    if (removeAsk) {
        // Removal needs the account password, checked through reauthenticateWithPassword, before
        // signOut(remove = true) runs.
        PasswordCheckDialog("Sign out and remove", "Your records and vault are erased from this phone.", "Remove",
            destructive = true, check = { store.auth.reauthenticateWithPassword(it) },
            onPassed = { store.signOut(remove = true) }, onDismiss = { removeAsk = false })
    }
    if (deleteAsk) {
        // Here the check itself calls store.deleteAccount, so onPassed has nothing left to do.
        PasswordCheckDialog("Delete account", "Your account and everything on this phone are deleted. This can't be undone.", "Delete",
            destructive = true, check = { store.deleteAccount(it) }, onPassed = {}, onDismiss = { deleteAsk = false })
    }
}

/** Enter a new PIN twice. */
@Composable
private fun PinSheet(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var pin by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    // pinRuleError returns null for an acceptable PIN, and otherwise the message to show.
    val rule = pinRuleError(pin)
    // Save requires a PIN that passes the rule and matches the repeat. It hands the PIN to onSave,
    // then closes the sheet.
    FormSheet("Set a PIN", onDismiss, canSave = rule == null && pin == again, onSave = { onSave(pin); onDismiss() }) {
        // The rule error waits for the first digit, and the mismatch footer waits until the repeat
        // field has input.
        FormSection(error = if (pin.isNotEmpty()) rule else null, footer = if (again.isNotEmpty() && again != pin) "The PINs don't match." else null) {
            item { FormTextField(pin, { pin = it }, "New PIN", keyboardType = KeyboardType.NumberPassword, password = true) }
            item { FormTextField(again, { again = it }, "Repeat PIN", keyboardType = KeyboardType.NumberPassword, password = true) }
        }
    }
}

/** Set, change or remove what one unit of a currency is worth in the base currency, and from when. */
@Composable
private fun RateSheet(start: CurrencyCode, onDismiss: () -> Unit) {
    val store = LocalStore.current
    var currency by remember { mutableStateOf(start) }
    // The value starts as the stored rate for the starting currency, or empty when there is none.
    // Picking another currency keeps whatever is typed.
    var value by remember { mutableStateOf(store.rateInBase(start)?.let(Fmt::editAmount).orEmpty()) }
    // The date defaults to today, and the date row below caps it at today so a rate can't be dated
    // in the future.
    var date by remember { mutableStateOf(DateUtil.now()) }
    val amount = Fmt.parseDecimal(value)
    // Save needs a value that parses to more than zero, so empty, "0" or "-1" keep it disabled.
    // The amount!! in onSave relies on that check.
    FormSheet("Exchange rate", onDismiss, canSave = amount != null && amount.signum() > 0, onSave = {
        store.setRate(currency, amount!!, date)
        onDismiss()
    }) {
        // The footer previews the entry and shows "?" when the value field is empty.
        FormSection(footer = "1 ${currency.name} = ${value.ifEmpty { "?" }} ${store.base.name}") {
            item {
                // The base currency is left out because its rate against itself isn't stored.
                FormPicker("Currency", CurrencyCode.entries.filter { it != store.base }.sortedWith(CurrencyNameComparator()),
                    currency, { it.name + " · " + it.currencyName }) { currency = it }
            }
            item { FormTextField(value, { value = it }, "Value in ${store.base.name}", keyboardType = KeyboardType.Decimal, numberOnly = true) }
            item { FormDateRow("Rate date", date, { date = it }, maximum = DateUtil.now()) }
        }
        // Remove appears only when store.rates already holds a rate for the selected currency.
        if (store.rates.any { it.currency == currency }) FormSection {
            item { FormButtonRow("Remove rate", Icons.Rounded.Delete, W.c.coralText) { store.removeRate(currency); onDismiss() } }
        }
    }
}
