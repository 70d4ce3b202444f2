/*
 * Shows a sheet for entering a category name, seeded from the initial value, that disables saving
 * while the name is blank and hands the trimmed name to the caller on save.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField

@Composable
fun CategoryNameSheet(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The value survives configuration changes, and initial is read only on first composition, so
    // a later change to initial does not reset the field.
    var name by rememberSaveable { mutableStateOf(initial) }
    // A name of only spaces cannot be saved, and "  Food " is saved as "Food".
    FormSheet(
        title = title,
        onDismiss = onDismiss,
        canSave = name.isNotBlank(),
        onSave = { onSave(name.trim()) },
    ) {
        FormSection(footer = "Your own categories appear next to the built-in ones in transactions and budgets.") {
            item {
                // Category names are capped at 40 characters.
                FormTextField(
                    value = name, onValueChange = { name = it.take(40) },
                    label = "Category name",
                )
            }
        }
    }
}
