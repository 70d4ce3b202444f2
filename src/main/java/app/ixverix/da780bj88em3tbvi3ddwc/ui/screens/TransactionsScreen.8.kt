/*
 * Builds the form rows and actions for a transaction sheet, reading and writing MutableState
 * holders passed in by the caller so that edits flow back to it. The form section adds one scope
 * item per field. The category button sets newCategoryName to an empty string, and the
 * add-category action later sets it back to null after the store creates the category. Deletion
 * calls onDone only when the store reports success.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.MutableState
import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Transaction
import app.ixverix.da780bj88em3tbvi3ddwc.data.TxnKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedScope

// Fills the transaction sheet's form section: title, date (hidden when fixed),
// category, a "new category" action, method, reference and notes.
private fun TransactionSheetFormSection(
    isFixed: Boolean,
    title: MutableState<String>,
    kind: MutableState<TxnKind>,
    date: MutableState<Long>,
    cats: List<BudgetCategory>,
    selCat: BudgetCategory?,
    categoryId: MutableState<String?>,
    newCategoryName: MutableState<String?>,
    method: MutableState<String>,
    reference: MutableState<String>,
    notes: MutableState<String>,
    scope: GroupedScope,
) {
    // The label depends on kind.value, so income entries ask for a source instead of a title.
    scope.item {
        FormTextField(
            value = title.value,
            onValue = { title.value = it },
            label = if (kind.value == TxnKind.INCOME) "Source (e.g. October salary)" else "Title (e.g. Naivas groceries)",
        )
    }
    // When isFixed is true there is no date row, so date keeps the value the caller gave it.
    if (!isFixed) scope.item { FormDateRow("Date", date.value, { date.value = it }, maxDate = DateUtil.startOfDay(DateUtil.now())) }
    scope.item {
        // The picker shows selCat as chosen but writes only categoryId, so selCat must come from
        // the caller.
        FormPicker(
            label = "Category",
            options = cats,
            selected = selCat,
            labelOf = { it.name },
            iconOf = { categoryIcon(it.id) },
            onSelect = { categoryId.value = it.id },
        )
    }
    // An empty string, not null, marks the new-category prompt as open.
    scope.item { FormButtonRow("New category…", icon = Icons.Rounded.Add) { newCategoryName.value = "" } }
    scope.item { FormTextField(value = method.value, onValue = { method.value = it }, label = "Method (e.g. M-Pesa, card, cash)") }
    scope.item { FormTextField(value = reference.value, onValue = { reference.value = it }, label = "Reference (optional)") }
    scope.item { FormTextField(value = notes.value, onValue = { notes.value = it }, label = "Notes (optional)", singleLine = false) }
}

private fun transactionSheetDeleteAction(store: WealthStore, transaction: Transaction, onDone: () -> Unit) {
    // onDone is skipped when deleteTransaction returns false.
    if (store.deleteTransaction(transaction.id)) onDone()
}

private fun transactionSheetAddCategoryAction(store: WealthStore, kind: MutableState<TxnKind>, categoryId: MutableState<String?>, newCategoryName: MutableState<String?>, name: String) {
    // The new category gets the sheet's current kind, income or otherwise.
    val category = store.addCategory(name, kind.value)
    if (category != null) categoryId.value = category.id
    // This is cleared even when addCategory returned null, which leaves categoryId unchanged.
    newCategoryName.value = null
}
