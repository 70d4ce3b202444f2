/*
 * Composable shortcut returning the palette AppTheme provides through LocalW.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.theme

import androidx.compose.runtime.Composable

/** Access point: W.c.canvas, W.c.text, … */
object W {
    val c: WColors @Composable get() = LocalW.current
}
