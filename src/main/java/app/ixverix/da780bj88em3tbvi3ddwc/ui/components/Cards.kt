/*
 * Card surfaces and the small pieces drawn on them. Modifier.card gives any layout the rounded
 * surface every screen uses; the hero variant fills it with a raised-to-surface gradient for a
 * screen's top summary. GroupedCard renders the rows a GroupedScope collected, one under the
 * other, with a hairline between rows that starts contentPadding from the left edge, so a divider
 * can begin after a row's icon. Ring and ProgressBar clamp their fraction to 0..1.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

/** Full-width rounded card surface with inner padding; hPadding defaults to padding. */
@Composable
fun Modifier.card(padding: Dp = 16.dp, hPadding: Dp = padding, hero: Boolean = false): Modifier {
    val c = W.c
    val shape = RoundedCornerShape(22.dp)
    return fillMaxWidth()
        .clip(shape)
        .background(if (hero) Brush.linearGradient(listOf(c.raised, c.surface)) else SolidColor(c.surface))
        .border(1.dp, c.hairline, shape)
        .padding(horizontal = hPadding, vertical = padding)
}

/** Clickable that shrinks slightly while pressed, with an optional haptic tick on tap. */
@Composable
fun Modifier.pressable(haptic: Boolean = false, onClick: () -> Unit): Modifier {
    val feedback = LocalHapticFeedback.current
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, label = "press")
    return graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(source, null) {
            if (haptic) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
            onClick()
        }
}

@Composable
fun GroupedCard(contentPadding: Dp = 16.dp, rowMinHeight: Dp = 0.dp, content: GroupedScope.() -> Unit) {
    val c = W.c
    val rows = GroupedScope().apply(content).items
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(c.surface)
            .border(1.dp, c.hairline, RoundedCornerShape(22.dp))
    ) {
        rows.forEachIndexed { i, row ->
            if (i > 0) HorizontalDivider(Modifier.padding(start = contentPadding), 0.5.dp, c.hairline)
            Box(Modifier.fillMaxWidth().heightIn(min = rowMinHeight), contentAlignment = Alignment.CenterStart) { row() }
        }
    }
}

@Composable
fun SectionTitle(title: String, action: String? = null, modifier: Modifier = Modifier) {
    val c = W.c
    Row(modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = WType.title3, color = c.text)
        if (action != null) Text(action, style = WType.sub, color = c.secondary)
    }
}

@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    message: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val c = W.c
    Column(
        Modifier.card(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconTile(icon, Brand.emerald, 56.dp)
        Text(title, style = WType.headline, color = c.text, textAlign = TextAlign.Center)
        Text(message, style = WType.sub, color = c.secondary, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) PrimaryButton(actionLabel, onClick = onAction)
    }
}

/** Icon on a tinted rounded square. */
@Composable
fun IconTile(icon: ImageVector, tint: Color, size: Dp = 40.dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(tint.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(size * 0.5f), tint) }
}

/** Small pill label in its tint. */
@Composable
fun Badge(text: String, tint: Color = W.c.secondary) {
    Text(
        text,
        Modifier.clip(CircleShape).background(tint.copy(alpha = 0.15f)).padding(horizontal = 8.dp, vertical = 3.dp),
        style = WType.caption,
        color = tint,
        maxLines = 1,
    )
}

/** Circular progress from 12 o'clock, clockwise, over a faint track; content sits in the middle. */
@Composable
fun Ring(
    progress: Double,
    color: Color,
    size: Dp,
    stroke: Dp,
    content: @Composable BoxScope.() -> Unit = ComposableSingletonsComponentsKt.boxLambda,
) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize().padding(stroke / 2)) {
            val style = Stroke(stroke.toPx(), cap = StrokeCap.Round)
            drawArc(color.copy(alpha = 0.18f), 0f, 360f, false, style = style)
            drawArc(color, -90f, 360f * progress.coerceIn(0.0, 1.0).toFloat(), false, style = style)
        }
        content()
    }
}

@Composable
fun ProgressBar(fraction: Double, color: Color, height: Dp = 8.dp) {
    Box(Modifier.fillMaxWidth().height(height).clip(CircleShape).background(color.copy(alpha = 0.18f))) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0.0, 1.0).toFloat()).fillMaxHeight().clip(CircleShape).background(color))
    }
}
