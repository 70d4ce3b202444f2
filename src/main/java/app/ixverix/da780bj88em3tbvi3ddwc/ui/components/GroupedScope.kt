/*
 * Collects rows in call order through item, and the owner later renders them from items.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.components

import androidx.compose.runtime.Composable

/**
 * DSL collecting rows for a grouped section.
 */
class GroupedScope {
    internal val items: MutableList<@Composable () -> Unit> = mutableListOf()

    fun item(content: @Composable () -> Unit) { items.add(content) }
}
