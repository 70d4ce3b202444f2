/*
 * Provides Nav and WealthStore to composables; reading either one without a provider throws
 * through error.
 */
@file:JvmName("NavKt")

package app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation

import androidx.compose.runtime.staticCompositionLocalOf

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore

val LocalNav = staticCompositionLocalOf<Nav> { error("No Nav") }

val LocalStore = staticCompositionLocalOf<WealthStore> { error("No store") }
