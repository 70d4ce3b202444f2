/*
 * Holds one intro page's icon, title, body text and tint colour.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class IntroPage(val icon: ImageVector, val title: String, val body: String, val tint: Color)
