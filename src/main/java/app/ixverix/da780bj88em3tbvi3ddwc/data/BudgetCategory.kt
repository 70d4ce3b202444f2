/*
 * Serializable category; when a field is absent, kind decodes as EXPENSE and isCustom as false.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import kotlinx.serialization.Serializable

@Serializable
data class BudgetCategory(
    val id: String,
    val name: String,
    val kind: TxnKind = TxnKind.EXPENSE,
    val isCustom: Boolean = false,
)
