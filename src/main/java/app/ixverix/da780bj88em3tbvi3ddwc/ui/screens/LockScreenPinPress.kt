/*
 * Binds the lock screen's PIN state, config, haptics, coroutine scope and store into a Char
 * callback for the keypad. Each press forwards every captured value, along with the key, to press,
 * so this class holds no logic of its own. The MutableState and MutableLongState fields are
 * references that the screen also reads.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.security.LockConfig

import kotlinx.coroutines.CoroutineScope

/** Number-keypad press handler for the lock screen PIN entry. */
private class LockScreenPinPress(
    val waiting: Boolean,
    val config: LockConfig,
    val haptic: HapticFeedback,
    val pinLength: Int,
    val checking: MutableState<Boolean>,
    val pin: MutableState<String>,
    val message: MutableState<String>,
    val scope: CoroutineScope,
    val store: WealthStore,
    val waitUntil: MutableLongState,
) : (Char) -> Unit {
    override fun invoke(ch: Char) =
        press(
            waiting,
            config,
            haptic,
            pinLength,
            checking,
            pin,
            message,
            scope,
            store,
            waitUntil,
            ch
        )
}
