/*
 * Fixed accent colours shared across the app; the theme's enum lookups and AppTheme read them
 * directly, whatever the dark or light mode.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand palette. */
object Brand {
    val navy = Color(0xFF11263E)
    val emerald = Color(0xFF16A88A)    // primary action
    val mint = Color(0xFFDFF8EE)
    val cream = Color(0xFFFFF9EF)
    val sky = Color(0xFFEAF3FB)
    val coral = Color(0xFFF16B72)      // errors, overdue
    val amber = Color(0xFFF1B957)
    val blue = Color(0xFF4BA3F2)
    val violet = Color(0xFFA98BF5)
    val slate = Color(0xFF8AA0B8)
}
