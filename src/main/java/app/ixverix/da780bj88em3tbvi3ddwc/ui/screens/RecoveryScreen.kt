/*
 * Renders a full-screen recovery notice from a RecoveryInfo. It picks a fixed list of next-step
 * lines by the info's kind, then lays out a shield badge, the title and message, a card of steps,
 * and the action buttons in one scrolling column. The caller supplies both callbacks. onContinue
 * is wired to the secondary button and to system Back, while onRetry can only be reached when
 * info.canRetry is true. The only state held is the remembered scroll state and interaction
 * source, so everything shown is derived from info on each recomposition.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.ixverix.da780bj88em3tbvi3ddwc.data.RecoveryInfo
import app.ixverix.da780bj88em3tbvi3ddwc.data.RecoveryKind
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

/**
 * Full-screen, plain-language explanation of a storage event. Shows where the
 * records stand, exactly what to do next, and that nothing is deleted.
 * Retry / "keep using my data" actions are offered where applicable.
 */
@Composable
fun RecoveryScreen(info: RecoveryInfo, onRetry: () -> Unit, onContinue: () -> Unit) {
    val c = W.c
    // Back leaves the screen for the data, same as "Keep using my data".
    BackHandler(onBack = onContinue)
    // This when is used as a value and has no else branch, so the compiler requires every
    // RecoveryKind to be covered. A new kind will not build until its steps are added here.
    val steps: List<String> = when (info.kind) {
        RecoveryKind.RESTORED_FROM_BACKUP -> listOf(
            "The most recent safety copy is now in use.",
            "Check recent bills, payments and goals; re-add anything missing.",
            "The unreadable file is kept on this phone for support to inspect.",
        )
        // The "Try again" wording here and under ENCRYPTION_PAUSED and LINK_FAILED refers to the
        // button below. That button appears only when info.canRetry is set, which the kind alone
        // does not decide.
        RecoveryKind.MIGRATION_FAILED -> listOf(
            "Your records were restored from a safety copy taken just before the update.",
            "You can keep using PesaOS normally. New changes are saved as usual.",
            "Tap Try again any time. If it keeps failing, contact support and don't erase the app.",
        )
        RecoveryKind.UNREADABLE -> listOf(
            "The unreadable file was kept on this phone, not deleted.",
            "Contact support before erasing or reinstalling the app.",
            "You can keep using PesaOS in the meantime.",
        )
        RecoveryKind.OTHER_ACCOUNT -> listOf(
            "The other account's records were set aside unchanged.",
            "Sign out and sign in with that account to see them.",
        )
        RecoveryKind.ENCRYPTION_PAUSED -> listOf(
            "Your records are open and unchanged, in the format they had before.",
            "New changes are still saved on this phone.",
            "PesaOS will try encrypting again next time you open it, or when you tap Try again.",
        )
        RecoveryKind.KEY_UNAVAILABLE -> listOf(
            "Your encrypted records are still on this phone, untouched.",
            "Saving is paused so nothing can overwrite them.",
            "Restart the phone and reopen PesaOS. If this keeps happening, contact support before erasing or reinstalling.",
        )
        RecoveryKind.LINK_FAILED -> listOf(
            "The records from your older phone-only account were left exactly where they were.",
            "Your new account works normally in the meantime.",
            "Tap Try again, or contact support if it keeps failing.",
        )
    }
    // The box fills the screen so it covers whatever sits beneath it. The empty, ripple-free
    // clickable consumes touches so they never reach that content.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Brand.navy, c.canvas)))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { }, // swallow taps
        contentAlignment = Alignment.TopStart,
    ) {
        // The insets come before verticalScroll, so the scrolling area sits between the status and
        // navigation bars. The padding comes after it, so it pads the content inside the scroll.
        // Long step text on a small screen therefore scrolls instead of being clipped.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // spacedBy only adds gaps between children, so the badge starts 24 + 32 + 18 = 74dp
            // below the status bar.
            Spacer(Modifier.height(32.dp))
            Box(
                Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Brand.emerald.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has a null content description because it is decorative; the title
                // below carries the meaning for accessibility.
                Icon(Icons.Rounded.Shield, null, tint = Brand.emerald, modifier = Modifier.size(38.dp))
            }
            // Marking the title as a heading lets screen-reader users jump straight to it.
            Text(info.title, color = c.text, style = WType.title2, modifier = Modifier.semantics { heading() })
            Text(info.message, color = c.secondary, style = WType.body)

            // Clip, background and border all use the same 22dp shape, so the fill and the outline
            // follow the same corners. The padding is applied last, so the steps sit inside the
            // border.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(c.surface)
                    .border(1.dp, c.hairline, RoundedCornerShape(22.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("What to do next", color = c.text, style = WType.headline)
                steps.forEach { s ->
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The 2dp top padding lines the check icon up with the first text line
                        // when a step wraps, because the Row aligns its children to the top.
                        Icon(Icons.Rounded.CheckCircle, null, tint = Brand.emerald, modifier = Modifier.padding(top = 2.dp).size(18.dp))
                        Text(s, color = c.text, style = WType.sub)
                    }
                }
            }
            // This spacer adds to the column spacing on both sides, giving 18 + 8 + 18 = 44dp
            // between the card and the first button.
            Spacer(Modifier.height(8.dp))
            // When canRetry is false, this screen never invokes onRetry.
            if (info.canRetry) {
                PrimaryButton("Try again", onClick = onRetry, icon = Icons.Rounded.Refresh)
            }
            // This button is always shown and is stretched to full width. PrimaryButton gets no
            // modifier, so its width is whatever that component uses by default.
            SecondaryButton("Keep using my data", Modifier.fillMaxWidth(), onClick = onContinue)
            // This reassurance line is shown for every kind, below the actions.
            Text(
                "No records were deleted.",
                color = c.secondary,
                style = WType.foot,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
