/*
 * Fixed accent colours shared across the app; the theme's enum lookups and AppTheme read them
 * directly, whatever the dark or light mode.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand palette. */
object Brand {
    val Navy = Color(0xFF11263E)
    val Emerald = Color(0xFF16A88A)    // primary action
    val Mint = Color(0xFFDFF8EE)
    val Cream = Color(0xFFFFF9EF)
    val Sky = Color(0xFFEAF3FB)
    val Coral = Color(0xFFF16B72)      // errors, overdue
    val Amber = Color(0xFFF1B957)
    val Blue = Color(0xFF4BA3F2)
    val Violet = Color(0xFFA98BF5)
    val Slate = Color(0xFF8AA0B8)
}
