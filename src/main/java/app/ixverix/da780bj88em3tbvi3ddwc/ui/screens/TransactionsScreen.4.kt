/*
 * Builds the bottom-sheet form for creating or editing one transaction. Every field starts from
 * the existing transaction or from a default, and is kept in saveable state so it survives
 * recreation. The category list, parsed amount and save gating are recomputed from those states on
 * each composition. Saving and the form body go to helper functions that receive the state holders
 * they read and write. The adjust sheet, delete confirmation and new-category sheet show only
 * while their own state is set.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import app.ixverix.da780bj88em3tbvi3ddwc.data.Categories
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import java.util.Locale

// The transaction editing sheet: it gathers the form state, builds the sheet,
// and shows the adjust, delete and new-category dialogs.
@Composable
private fun TransactionSheet(existing: Transaction?, onDismiss: () -> Unit) {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    val context = LocalContext.current
    // A new transaction is never linked, so isLinked can only be true while editing.
    val isLinked = existing != null && existing.isLinked

    val kindState = rememberSaveable { mutableStateOf(existing?.kind ?: TxnKind.EXPENSE) }
    val titleState = rememberSaveable { mutableStateOf(existing?.title ?: "") }
    val amountState = rememberSaveable {
        // The amount is kept as raw text so partial input such as "12." stays editable.
        mutableStateOf(existing?.amount?.let { Fmt.editAmount(it) } ?: "")
    }
    val currencyState = rememberSaveable { mutableStateOf(existing?.currency ?: store.base) }
    val dateState = rememberSaveable {
        // A new transaction defaults to the start of today, while an edit keeps its stored date.
        mutableStateOf(if (existing != null) existing.date else DateUtil.startOfDay(DateUtil.now()))
    }
    val categoryIdState = rememberSaveable { mutableStateOf(existing?.categoryID ?: "other") }
    val methodState = rememberSaveable { mutableStateOf(existing?.method ?: "") }
    val referenceState = rememberSaveable { mutableStateOf(existing?.reference ?: "") }
    val notesState = rememberSaveable { mutableStateOf(existing?.notes ?: "") }
    val adjustOpen = rememberSaveable { mutableStateOf(false) }
    val deleteOpen = rememberSaveable { mutableStateOf(false) }
    // Null keeps the new-category sheet closed, and any string opens it with that text as the
    // initial name.
    val newCategoryName = rememberSaveable { mutableStateOf<String?>(null) }

    val list = Categories.forKind(kindState.value, store.data.customCategories)
    // Falls back to the last category when the chosen id is not in this kind's list.
    val category = list.firstOrNull { it.id == categoryIdState.value } ?: list.last()
    // Text that fails to parse, or gives zero or a negative number such as "0" or "-5", leaves
    // amount null.
    val amount = Fmt.parseDecimal(amountState.value)?.takeIf { it.signum() > 0 }
    // A title is always required, but a positive amount is required only for a new transaction.
    val canSave = titleState.value.isNotBlank() && (existing != null || amount != null)
    val sheetTitle = when {
        existing == null -> "New transaction"
        isLinked -> "Bill payment"
        else -> "Edit " + existing.kind.label.lowercase(Locale.ROOT)
    }
    val actionLabel = if (existing == null) "Add" else "Save"

    FormSheet(
        sheetTitle,
        onDismiss,
        actionLabel,
        canSave,
        {
            // For an edit, amount may be null here, since canSave did not require it.
            transactionSheetLambda38_0(
                amount, existing, category, store, onDismiss, kindState, titleState,
                dateState, currencyState, methodState, referenceState, notesState
            )
        }
    ) {
        transactionSheetLambda39(
            isLinked, existing, store, onDismiss, nav, kindState, categoryIdState, amountState,
            currencyState, c, adjustOpen, titleState, dateState, list, category, newCategoryName,
            methodState, referenceState, notesState, deleteOpen, context
        )
    }

    // The flag alone shows nothing for a new transaction, because adjusting needs an existing one.
    if (adjustOpen.value && existing != null) {
        AdjustSheet(existing, { adjustOpen.value = false })
    }

    if (deleteOpen.value && existing != null) {
        ConfirmDialog(
            "Delete this " + existing.kind.label.lowercase(Locale.ROOT) + "?",
            existing.title + " \u00b7 " + Fmt.money(existing.amount, existing.currency) +
                ". It's removed from totals and budgets. The deletion is listed in Activity.",
            "Delete",
            onConfirm = { transactionSheetLambda41_0(store, existing, onDismiss) },
            onDismiss = { deleteOpen.value = false }
        )
    }

    // Dismissing resets the value to null, which removes the sheet on the next composition.
    newCategoryName.value?.let { initial ->
        CategoryNameSheet(
            "New " + kindState.value.label.lowercase(Locale.ROOT) + " category",
            initial,
            { newCategoryName.value = null },
            { name -> transactionSheetLambda43_1_0(store, kindState, categoryIdState, newCategoryName, name) }
        )
    }
}
