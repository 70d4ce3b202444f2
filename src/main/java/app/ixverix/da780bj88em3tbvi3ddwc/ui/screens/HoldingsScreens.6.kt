/*
 * Shows a form sheet for adding or editing one holding in a group, keeping every field in saveable
 * state seeded from the given holding or from defaults. The amount label and guidance note are
 * derived from the group and the chosen kind. The typed amount is parsed to decide whether saving
 * is allowed, and all field values go to holdingFormSheetSave on save and to
 * holdingFormSheetContent for layout.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Holding
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W

@Composable
fun HoldingFormSheet(group: HoldingGroup, holding: Holding?, onDismiss: () -> Unit) {
    val store = LocalStore.current
    val c = W.c
    // A new holding starts with the first kind listed for this group.
    var kind by rememberSaveable { mutableStateOf(holding?.kind ?: HoldingKind.kinds(group).first()) }
    var name by rememberSaveable { mutableStateOf(holding?.name ?: "") }
    var institution by rememberSaveable { mutableStateOf(holding?.institution ?: "") }
    // The amount is kept as editable text, not a number, and is parsed again on every
    // recomposition below.
    var value by rememberSaveable { mutableStateOf(holding?.let { Fmt.editAmount(it.value) } ?: "") }
    var currency by rememberSaveable { mutableStateOf(holding?.currency ?: store.base) }
    // The ownership share is held as a Float percentage, and new holdings start at 100.
    var owned by rememberSaveable { mutableFloatStateOf((holding?.ownershipPercent ?: 100.0).toFloat()) }
    var owner by rememberSaveable { mutableStateOf(holding?.owner ?: OwnerScope.PERSONAL) }
    var childName by rememberSaveable { mutableStateOf(holding?.childName ?: "") }
    var valuationDate by rememberSaveable { mutableLongStateOf(holding?.valuationDate ?: DateUtil.now()) }
    var interestRate by rememberSaveable { mutableStateOf(holding?.interestRate?.toString() ?: "") }
    // The switch follows whether the holding already had a due date.
    var hasDueDate by rememberSaveable { mutableStateOf(holding?.dueDate != null) }
    // A date is seeded even when the switch is off, so turning it on shows today.
    var dueDate by rememberSaveable { mutableLongStateOf(holding?.dueDate ?: DateUtil.now()) }
    var notes by rememberSaveable { mutableStateOf(holding?.notes ?: "") }

    val amountLabel = when (group) {
        HoldingGroup.ASSET, HoldingGroup.INVESTMENT -> "Current value"
        HoldingGroup.LIABILITY -> "Outstanding balance"
        HoldingGroup.RECEIVABLE -> "Amount owed to you"
    }
    // The liability case is checked first, and the business note appears only for assets of kind
    // BUSINESS, so it changes as the kind is switched.
    val footnote = when {
        group == HoldingGroup.LIABILITY ->
            "Enter the principal still owed, not the monthly instalment. Track instalments as bills."
        group == HoldingGroup.ASSET && kind == HoldingKind.BUSINESS ->
            "Enter the full company valuation; your ownership share is applied below. Don't include company bank balances as personal cash."
        else -> "Use the full value; your ownership share is applied below."
    }
    val parsed = Fmt.parseDecimal(value)
    // Saving needs a non-blank name and an amount that parses; the interest-rate text is not
    // checked here.
    val canSave = name.isNotBlank() && parsed != null

    FormSheet(
        title = (if (holding == null) "New " else "Edit ") + group.singular.lowercase(),
        onDismiss = onDismiss,
        canSave = canSave,
        onSave = { holdingFormSheetSave(parsed, group, holding, store, onDismiss, kind, name, currency, institution, owned, owner, childName, valuationDate, interestRate, hasDueDate, dueDate, notes) },
    ) {
        // The sheet's receiver scope is passed on as the last argument so the content can use it.
        holdingFormSheetContent(group, kind, name, institution, amountLabel, footnote, currency, value, valuationDate, owner, childName, c, owned, interestRate, hasDueDate, dueDate, notes, this)
    }
}
