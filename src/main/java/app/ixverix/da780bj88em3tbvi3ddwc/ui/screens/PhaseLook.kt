package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Icon, tint and headline for a phase. */
internal data class PhaseLook(val icon: ImageVector, val tint: Color, val title: String)
