package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

// Lambda constants shared by the receipt screens.
object ComposableSingletonsReceiptScreensKt {
    // @Composable ColumnScope.() -> Unit — shown when no receipt is open.
    internal val noReceiptLambda: @Composable ColumnScope.() -> Unit = {
        EmptyState(
            Icons.AutoMirrored.Rounded.ReceiptLong,
            "No receipt open",
            "Pick or share a receipt to review it here. Nothing was saved."
        )
    }

    // Icon(Icons.Rounded.Warning, null, tint = Brand.amber)
    internal val warningIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.Warning, contentDescription = null, tint = Brand.amber)
    }

    // @Composable RowScope.() -> Unit — Text("Send and read", color = Brand.emerald, style = WType.headline)
    internal val sendAndReadLambda: @Composable RowScope.() -> Unit = {
        Text("Send and read", color = Brand.emerald, style = WType.headline)
    }
}
