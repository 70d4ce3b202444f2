/*
 * Holds a set of Compose colors and a dark-mode flag as one immutable value, which the data class
 * compares and copies field by field.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.theme

import androidx.compose.ui.graphics.Color

data class WColors(
    val isDark: Boolean,
    val canvas: Color,
    val canvasTop: Color,
    val surface: Color,
    val raised: Color,
    val hairline: Color,
    val text: Color,
    val secondary: Color,
    val positive: Color,
    val amberText: Color,
    val coralText: Color,
    val link: Color,
) {
    /** The accent for icons and controls: the brand's emerald in both modes. */
    val accent: Color get() = Brand.emerald
}
