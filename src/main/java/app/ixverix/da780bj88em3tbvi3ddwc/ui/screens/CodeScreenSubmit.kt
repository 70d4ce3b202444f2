/*
 * Finishes the code screen after a link step: invoking it suspends on auth.continueAfterLink, then
 * passes that result, the haptic feedback, the store and the shared error state to codeScreenDone.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthManager
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore

import kotlinx.coroutines.CoroutineScope

internal class CodeScreenSubmit(
    private val auth: AuthManager,
    private val haptic: HapticFeedback,
    private val store: WealthStore,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        codeScreenDone(haptic, store, error, auth.continueAfterLink())
    }
}
