/*
 * Builds the app's theming: two surface palettes, a bundled rounded font family, colour lookups
 * for domain enums, and AppTheme. AppTheme picks one palette from its dark flag, derives a
 * Material 3 colour scheme from that palette plus the Brand accents, then provides the palette
 * through LocalW and the scheme through MaterialTheme. Composables below it can read either
 * MaterialTheme.colorScheme or W.c, and both reflect the same choice. The enum lookups are plain
 * functions and work outside composition.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import app.ixverix.da780bj88em3tbvi3ddwc.R
import app.ixverix.da780bj88em3tbvi3ddwc.data.AllocationBucket
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.DueState
import app.ixverix.da780bj88em3tbvi3ddwc.data.InsightLevel

// Surface palettes for dark and light mode.
val DarkW = WColors(
    true,
    Color(0xFF0D2035),
    Color(0xFF153252),
    Color(0xFF17324F),
    Color(0xFF21426A),
    Color(0xFF264668),
    Color.White,
    Color(0xFFA9BCD0),
    Color(0xFF2CD3A6),
    Color(0xFFF1B957),
    Color(0xFFF58A90),
    Color(0xFF5CC8F5),
)

/**
 * Light counterpart of DarkW, with false as its first argument; WColors is filled positionally, so
 * reordering its constructor parameters would silently shift colours in both palettes.
 */
val LightW = WColors(
    false,
    Color(0xFFFFF9EF),
    Color(0xFFEAF3FB),
    Color.White,
    Color(0xFFEAF3FB),
    Color(0xFFE6E2D8),
    Color(0xFF11263E),
    Color(0xFF566A80),
    Color(0xFF0E7F68),
    Color(0xFF9A6406),
    Color(0xFFC23A44),
    Color(0xFF0E7F68),
)

/**
 * Outside any AppTheme, reads fall back to DarkW. Being static, a new value recomposes everything
 * under the provider rather than tracking individual readers, which suits a value that changes
 * only with the theme.
 */
val LocalW: ProvidableCompositionLocal<WColors> = staticCompositionLocalOf { DarkW }

/** Bundled Nunito weights for rounded text. */
val Rounded = FontFamily(
    Font(R.font.nunito_semibold, FontWeight.SemiBold),
    Font(R.font.nunito_bold, FontWeight.Bold),
    Font(R.font.nunito_extrabold, FontWeight.ExtraBold),
)

/** Bill-group palette. */
fun groupColor(g: BillGroup): Color = when (g) {
    // Colours repeat: housing and education share Blue, utilities and lifestyle Emerald, insurance
    // and taxes Amber, so colour alone does not tell groups apart. With no else branch, a new
    // BillGroup entry must be mapped here.
    BillGroup.HOUSING -> Brand.blue
    BillGroup.UTILITIES -> Brand.emerald
    BillGroup.INSURANCE -> Brand.amber
    BillGroup.LOANS -> Brand.violet
    BillGroup.SUBSCRIPTIONS -> Brand.coral
    BillGroup.EDUCATION -> Brand.blue
    BillGroup.LIFESTYLE -> Brand.emerald
    BillGroup.TAXES -> Brand.amber
    BillGroup.OTHER -> Brand.slate
}

/** Allocation-bucket colors. */
fun bucketColor(b: AllocationBucket): Color = when (b) {
    AllocationBucket.PROPERTY -> Brand.emerald
    AllocationBucket.INVESTMENTS -> Brand.blue
    AllocationBucket.CASH -> Brand.amber
    AllocationBucket.VEHICLES -> Brand.violet
    AllocationBucket.BUSINESS -> Brand.coral
}

fun levelColor(l: InsightLevel): Color = when (l) {
    InsightLevel.GOOD -> Brand.emerald
    InsightLevel.WATCH -> Brand.amber
    InsightLevel.RISK -> Brand.coral
}

/**
 * Branches are tried in order; DueToday is matched by equality and the others by type, and any
 * DueState not listed falls to Slate.
 */
fun stateColor(s: DueState): Color = when (s) {
    is DueState.Overdue -> Brand.coral
    DueState.DueToday, is DueState.DueSoon -> Brand.amber
    is DueState.Upcoming -> Brand.emerald
    else -> Brand.slate
}

@Composable
fun AppTheme(darkTheme: Boolean = true, content: @Composable () -> Unit) {
    // Chosen once so the Material scheme and LocalW always come from the same palette.
    val c = if (darkTheme) DarkW else LightW

    // Both schemes share Brand primary, secondary and error; they differ in containers, where dark
    // uses Emerald at 22% alpha and light uses Mint, and every surfaceContainer slot maps onto
    // canvas, surface or raised.
    val scheme = if (darkTheme) darkColorScheme(
        primary = Brand.emerald,
        onPrimary = Color.White,
        primaryContainer = Brand.emerald.copy(alpha = 0.22f),
        onPrimaryContainer = c.text,
        secondary = Brand.blue,
        secondaryContainer = Brand.emerald.copy(alpha = 0.22f),
        onSecondaryContainer = c.text,
        background = c.canvas,
        onBackground = c.text,
        surface = c.surface,
        onSurface = c.text,
        surfaceVariant = c.raised,
        onSurfaceVariant = c.secondary,
        error = Brand.coral,
        outline = c.hairline,
        outlineVariant = c.hairline,
        surfaceContainer = c.surface,
        surfaceContainerHigh = c.surface,
        surfaceContainerHighest = c.raised,
        surfaceContainerLow = c.surface,
        surfaceContainerLowest = c.canvas,
    ) else lightColorScheme(
        primary = Brand.emerald,
        onPrimary = Color.White,
        primaryContainer = Brand.mint,
        onPrimaryContainer = c.text,
        secondary = Brand.blue,
        secondaryContainer = Brand.mint,
        onSecondaryContainer = c.text,
        background = c.canvas,
        onBackground = c.text,
        surface = c.surface,
        onSurface = c.text,
        surfaceVariant = c.raised,
        onSurfaceVariant = c.secondary,
        error = Brand.coral,
        outline = c.hairline,
        outlineVariant = c.hairline,
        surfaceContainer = c.surface,
        surfaceContainerHigh = c.surface,
        surfaceContainerHighest = c.raised,
        surfaceContainerLow = c.surface,
        surfaceContainerLowest = c.canvas,
    )

    CompositionLocalProvider(LocalW provides c) {
        // Typography() is Material's default, so the Rounded family appears only where callers set
        // it.
        MaterialTheme(colorScheme = scheme, typography = Typography(), content = content)
    }
}
