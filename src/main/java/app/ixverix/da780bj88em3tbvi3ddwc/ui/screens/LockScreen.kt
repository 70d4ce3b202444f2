/*
 * Draws the app's locked state and runs its three unlock routes: the system prompt, the in-app PIN
 * pad and a password dialog. Key presses from PinPad and PadKey add digits to a local pin string.
 * When its length reaches the stored PIN length, the entry goes to store.unlockWithPin off the
 * main thread. The returned PinResult sets the message, the haptic and the cool-off deadline. The
 * waitUntil and now states together drive the lockout countdown, and a LaunchedEffect keeps now
 * moving. promptSystem sends system-prompt outcomes to lock.unlocked() or back to the screen as a
 * message.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthValidation
import app.ixverix.da780bj88em3tbvi3ddwc.security.AppLockManager
import app.ixverix.da780bj88em3tbvi3ddwc.security.PinHasher
import app.ixverix.da780bj88em3tbvi3ddwc.security.SystemAuth
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.AppBackground
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.BrandMark
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Wordmark
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import kotlinx.coroutines.delay

/**
 * The App Lock screen, shown while the app is locked.
 *
 * Two paths in: the system prompt or, when a numeric PIN is usable, the in-app PIN pad. The system
 * prompt opens automatically when it is available.
 */
@Composable
fun LockScreen() {
    val store = LocalStore.current
    val context = LocalContext.current
    val lock = store.lock
    val config = lock.config
    val c = W.c
    val feedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val systemAvailable = config.useSystem && SystemAuth.available(context)

    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val checkingState = remember { mutableStateOf(false) }
    val checking by checkingState
    // Seeded once from the stored lockout deadline. The remember has no key, so later changes to
    // config.pinLockedUntil do not reach it; after that only the Wrong and Wait results move it.
    val waitUntilState = remember { mutableLongStateOf(config.pinLockedUntil) }
    val waitUntil by waitUntilState
    // Wall-clock time as state, so that locked and the countdown text recompose as the ticker
    // below advances it.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Whether the numeric PIN may still be used.
    val usablePin = config.pinUsable
    // A deadline already in the past, or zero, gives false, so the pad works normally.
    val locked = waitUntil > now
    // With no stored PIN the dots and the length check fall back to 6 digits.
    val pinLength = config.pin?.length ?: 6

    // Keep the cool-off countdown ticking and cleared once it elapses.
    LaunchedEffect(waitUntil) {
        // This restarts whenever waitUntil changes. It polls every 500 ms, so the seconds shown
        // can lag by up to half a second.
        while (waitUntil > System.currentTimeMillis()) {
            now = System.currentTimeMillis()
            delay(500)
        }
        // One last update after the loop so that now passes waitUntil, locked turns false and the
        // pad re-enables.
        now = System.currentTimeMillis()
    }

    // Open straight onto the system prompt when it is available.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on every
        // recomposition.
        if (systemAvailable) promptSystem(context, lock, feedback) { message = it }
    }

    var showPassword by remember { mutableStateOf(false) }

    // Each key press goes through LockScreenPinPress, which appends the digit and runs the check.
    val onDigit = LockScreenPinPress(locked, config, feedback, pinLength, checkingState, pinState, messageState, scope, store, waitUntilState)

    // This has no own guard; while checking or locked the pad's enabled flag blocks the delete
    // key.
    fun onDelete() { if (pin.isNotEmpty()) pin = pin.dropLast(1) }

    AppBackground {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))

            // Brand mark with a small lock seal.
            Box(Modifier.size(84.dp), contentAlignment = Alignment.BottomEnd) {
                Box(
                    Modifier.fillMaxSize().padding(end = 6.dp, bottom = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) { BrandMark(78.dp) }
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Brand.navy)
                        .border(1.5.dp, Brand.emerald.copy(alpha = 0.6f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Lock, contentDescription = null,
                        Modifier.size(15.dp), tint = Brand.emerald)
                }
            }

            Wordmark()

            Text(
                "PesaOS is locked",
                modifier = Modifier.semantics { heading() },
                style = WType.title2, color = c.text, textAlign = TextAlign.Center,
            )

            // The signed-in account, masked.
            store.auth.currentAccount?.let { account ->
                Text(AuthValidation.maskEmail(account.email), style = WType.sub, color = c.secondary)
            }

            // PIN entry status, spoken as a summary. It says how many digits are in, never the digits
            // themselves.
            if (usablePin) {
                Row(
                    Modifier
                        .padding(top = 6.dp)
                        .clearAndSetSemantics {
                            // clearAndSetSemantics replaces the dots' own semantics, so screen
                            // readers hear only this count and never the dots one by one.
                            contentDescription = "PIN, ${pin.length} of $pinLength digits entered"
                        },
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(pinLength) { index ->
                        val filled = index < pin.length
                        // Each dot animates its own colour. Filled dots use that colour for both
                        // fill and border, and empty dots keep the surface fill.
                        val color by animateColorAsState(
                            targetValue = if (filled) Brand.emerald else c.hairline, label = "pinDot",
                        )
                        Box(
                            Modifier
                                .size(14.dp)
                                .clip(CircleShape)
                                .background(if (filled) color else c.surface)
                                .border(1.5.dp, color, CircleShape),
                        )
                    }
                }
            }

            // Local message: error, wait, checking, or idle.
            val shown = when {
                // The remaining milliseconds are rounded up to whole seconds. 1500 ms gives
                // 2499/1000 = 2s and 1 ms gives 1s, so "0s" never shows while locked.
                locked -> "Too many tries. Try again in ${(waitUntil - now + 999) / 1000}s."
                checking -> "Checking…"
                else -> message
            }
            // A single space keeps the line's height when there is nothing to say, so the layout
            // does not jump.
            Text(
                shown ?: " ",
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Polite },
                style = WType.foot,
                color = if (shown != null && message != null || locked) c.coralText
                else if (message == null && !locked) c.secondary else c.coralText,
                textAlign = TextAlign.Center,
            )

            // When the PIN is not usable, the dots and pad are both hidden and only the system and
            // password routes remain.
            if (usablePin) {
                // The keypad.
                PinPad(
                    enabled = !checking && !locked,
                    onDigit = onDigit,
                    onDelete = ::onDelete,
                )
            }

            Spacer(Modifier.weight(1f))

            if (systemAvailable) {
                // This reopens the same prompt as the automatic one on entry, for use after a
                // cancel or error.
                PrimaryButton(
                    "Unlock",
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Rounded.Fingerprint,
                    onClick = { promptSystem(context, lock, feedback) { message = it } },
                )
            }

            // The recovery route, reachable even when locked out of the PIN.
            SecondaryButton(
                if (usablePin) "Forgot PIN? Use password" else "Use account password",
                modifier = Modifier.fillMaxWidth(),
                onClick = { showPassword = true },
            )

            // Escape hatch: sign out instead of unlocking.
            Text(
                "Sign out instead",
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(role = Role.Button) { lock.unlocked(); store.signOut() }
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                style = WType.subStrong,
                color = c.secondary,
            )
        }
    }

    if (showPassword) {
        // The dialog is composed only while showPassword is true. Dismissing resets the flag, so
        // the button can open it again.
        PasswordCheckDialog(
            title = "Unlock with password",
            message = "Enter your PesaOS account password. This needs an internet connection.",
            confirm = "Unlock",
            check = { store.unlockWithPassword(it) },
            onPassed = { feedback.performHapticFeedback(HapticFeedbackType.Confirm) },
            onDismiss = { showPassword = false },
        )
    }
}

/** Surface the system prompt over the app, handing the outcome back as a plain message or unlocking. */
private fun promptSystem(
    context: Context,
    lock: AppLockManager,
    feedback: HapticFeedback,
    onMessage: (String?) -> Unit,
) {
    // The lock manager is passed to the prompt as well as used in the callback below.
    SystemAuth.prompt(
        context,
        title = "Unlock PesaOS",
        subtitle = "Confirm it's you to see your finances",
        lock = lock,
    ) { outcome ->
        when (outcome) {
            // Success is the only outcome here that unlocks; it also plays the confirm haptic.
            SystemAuth.Outcome.Success -> {
                feedback.performHapticFeedback(HapticFeedbackType.Confirm)
                lock.unlocked()
            }
            SystemAuth.Outcome.Cancelled -> Unit // leave the PIN route and the button in front
            is SystemAuth.Outcome.Error -> onMessage(outcome.message)
        }
    }
}

/**
 * Lays out a phone-style keypad of PadKeys, capped at 320 dp wide and given one shared enabled
 * flag. It turns each character of a row string into a key: digits call onDigit with that
 * character, '<' calls onDelete, and ' ' becomes an empty 72 dp gap that keeps 0 in the middle
 * column.
 */
@Composable
private fun PinPad(
    enabled: Boolean,
    onDigit: (Char) -> Unit,
    onDelete: () -> Unit,
) {
    // Three rows of three, then zero with delete.
    val rows = listOf("123", "456", "789", " 0<")
    Column(
        Modifier.widthIn(max = 320.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Each string is read character by character, so every row needs exactly three
                // characters to keep the three-column grid.
                row.forEach { symbol ->
                    when (symbol) {
                        ' ' -> Spacer(Modifier.size(72.dp))
                        '<' -> PadKey(enabled, "Delete", onDelete) {
                            // The icon has no description of its own; PadKey's "Delete" label is
                            // what screen readers announce.
                            Icon(Icons.AutoMirrored.Rounded.Backspace, contentDescription = null,
                                Modifier.size(22.dp), tint = W.c.text)
                        }
                        else -> PadKey(enabled, symbol.toString(), { onDigit(symbol) }) {
                            Text(symbol.toString(), style = WType.title2, color = W.c.text)
                        }
                    }
                }
            }
        }
    }
}

/** One dial, labelled for screen readers. */
@Composable
private fun PadKey(
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val c = W.c
    // A disabled key is drawn at half surface opacity and its clickable is off. The label serves
    // both as the spoken name and as the click-action label.
    Box(
        Modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(c.surface.copy(alpha = if (enabled) 1f else 0.5f))
            .border(1.dp, c.hairline, CircleShape)
            .clickable(enabled = enabled, onClickLabel = label, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** The PIN rule as a message, or null when the PIN is valid. */
fun pinRuleError(pin: String): String? =
    if (PinHasher.validPin(pin)) null else "Use 6 to 8 digits."
