/*
 * Binds the lock screen's PIN state, config, haptics, coroutine scope and store into a Char
 * callback for the keypad. Each press forwards every captured value, along with the key, to press,
 * so this class holds no logic of its own. The MutableState and MutableLongState fields are
 * references that the screen also reads. press appends the digit and, once the entry reaches the
 * stored PIN length, checks it through checkPin off the main thread; the PinResult sets the
 * message, the haptic and the cool-off deadline.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.security.LockConfig
import app.ixverix.da780bj88em3tbvi3ddwc.security.PinResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Number-keypad press handler for the lock screen PIN entry. */
internal class LockScreenPinPress(
    val waiting: Boolean,
    val config: LockConfig,
    val haptic: HapticFeedback,
    val pinLength: Int,
    val checking: MutableState<Boolean>,
    val pin: MutableState<String>,
    val message: MutableState<String?>,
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

// Append a digit unless a check is running, the PIN is locked out or unusable, or the entry is full.
private fun press(
    waiting: Boolean,
    config: LockConfig,
    haptic: HapticFeedback,
    pinLength: Int,
    checking: MutableState<Boolean>,
    pin: MutableState<String>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    store: WealthStore,
    waitUntil: MutableLongState,
    ch: Char,
) {
    // This repeats the pad's enabled flag, so taps that arrive during a check or a lockout are
    // also dropped here.
    if (checking.value || waiting || !config.pinUsable) return
    // Entry is capped at 8 digits whatever pinLength is.
    if (pin.value.length >= 8) return
    pin.value += ch
    message.value = null
    haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)

    // Check the instant the last digit lands — no Enter, no waiting.
    if (pin.value.length == pinLength) {
        // Set before launching, so a further digit typed while the check runs is ignored by
        // the guard above.
        checking.value = true
        // The attempt is captured here because pin is reset inside the coroutine before the
        // result is handled.
        val entered = pin.value
        scope.launch {
            // The check runs on Dispatchers.Default, off the main thread; state writes after
            // it resume in the composition's scope.
            val result = withContext(Dispatchers.Default) { checkPin(store, entered) }
            checking.value = false
            // The entry is cleared on every outcome, so each attempt starts from empty dots.
            pin.value = ""
            when (result) {
                is PinResult.Correct -> {
                    message.value = null
                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                }
                is PinResult.Wrong -> {
                    haptic.performHapticFeedback(HapticFeedbackType.Reject)
                    // The cool-off starts from now. For example, waitMs 30000 shows "Try again
                    // in 30s", while waitMs 0 leaves locked false.
                    waitUntil.value = System.currentTimeMillis() + result.waitMs
                    // The remaining count appears only near the end. attemptsLeft 3 reads "3
                    // tries left", 1 reads "1 try left", and 5 gives the plain message.
                    message.value = if (result.attemptsLeft <= 3) {
                        "Wrong PIN. ${result.attemptsLeft} ${if (result.attemptsLeft == 1) "try" else "tries"} left before the PIN switches off."
                    } else {
                        "Wrong PIN. Try again."
                    }
                }
                is PinResult.Wait -> {
                    waitUntil.value = System.currentTimeMillis() + result.ms
                    // No message is needed here, because the locked countdown text takes
                    // priority when shown is chosen.
                    message.value = null
                }
                PinResult.Disabled -> {
                    message.value = "Your PIN is switched off after too many tries. Unlock with your account password."
                    haptic.performHapticFeedback(HapticFeedbackType.Reject)
                }
            }
        }
    }
}
