package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.ui.text.input.KeyboardType

/** Descriptor for a single credential field. */
data class SecretSpec(
    val label: String,
    val secret: Boolean = true,
    val keyboard: KeyboardType = KeyboardType.Password,
)
