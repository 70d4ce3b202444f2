/*
 * Keeps fixed composable lambdas in one object, so callers pass the same empty slot, check icon or
 * "Done" label each time instead of building a new lambda at every call.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand

internal object ComposableSingletonsComponentsKt {
    // Empty box content slot.
    val boxLambda: @Composable BoxScope.() -> Unit = {}

    // Empty row content slot.
    val rowLambda: @Composable RowScope.() -> Unit = {}

    /**
     * Passes no content description, so accessibility services skip the icon; its emerald tint
     * matches the "Done" text below.
     */
    val checkIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.Check, null, tint = Brand.emerald)
    }

    val doneLambda: @Composable RowScope.() -> Unit = {
        Text("Done", color = Brand.emerald)
    }
}
