/*
 * Describes one menu entry: its label, icon, optional destructive flag and click handler.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuAction(val label: String, val icon: ImageVector, val destructive: Boolean = false, val onClick: () -> Unit)
