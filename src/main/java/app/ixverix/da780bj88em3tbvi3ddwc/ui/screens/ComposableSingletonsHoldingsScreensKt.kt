package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand

// Lambda constants shared by the holdings screens.
object ComposableSingletonsHoldingsScreensKt {
    // Icon(Icons.Rounded.Edit, null, tint = Brand.blue)
    internal val editIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.Edit, contentDescription = null, tint = Brand.blue)
    }

    // @Composable ColumnScope.() -> Unit — EmptyState(Icons.Rounded.Delete,
    // "Record removed", "This record no longer exists.") shown when the opened
    // record is gone.
    internal val recordRemovedLambda: @Composable ColumnScope.() -> Unit = {
        EmptyState(Icons.Rounded.Delete, "Record removed", "This record no longer exists.")
    }
}
