/*
 * Shared Compose pieces for the ledger screens. The receipt picker reads the store and navigator
 * from composition locals, opens the system document picker, hands any chosen file to the store,
 * and moves to the receipt route when the store reports back. The other members are mostly pure
 * lookups: month label formatting, a month switcher built from two circular buttons, budget-level
 * colors, confidence badges, fixed icons per category id, and a hashed tint per category id. None
 * of them keep state of their own.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.CleaningServices
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocalHospital
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.Subscriptions
import androidx.compose.material.icons.rounded.Theaters
import androidx.compose.material.icons.rounded.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.BudgetLevel
import app.ixverix.da780bj88em3tbvi3ddwc.data.Confidence
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

// ─── Shared controls ────────────────────────────────────────────────────────

/** Opens the system file picker for a receipt and starts importing the chosen document. */
@Composable
fun rememberReceiptPicker(billID: String? = null): () -> Unit {
    // Both locals are read during composition, so this function must be called from a composable,
    // just as its annotation requires.
    val store = LocalStore.current
    val nav = LocalNav.current
    // A null uri means the user dismissed the picker, so nothing is imported. The push to
    // "receipt" is a completion callback passed to the store, so navigation waits on the store
    // invoking it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) store.beginReceiptImport(uri, billID) { nav.push("receipt") }
    }
    return {
        // Runs before launch, so it takes effect even when launch throws and the toast is shown
        // instead.
        store.lock.expectExternal()
        try {
            // OpenDocument takes an array of MIME types as its filter, so only these kinds of file
            // can be chosen.
            launcher.launch(ReceiptMimeTypes)
        } catch (_: ActivityNotFoundException) {
            // ActivityNotFoundException means no app handles the open-document request; a warning
            // toast is shown instead of letting the exception propagate.
            store.showToast(
                "No file picker is available on this phone. You can share a receipt to PesaOS from another app.",
                ToastKind.WARNING,
            )
        }
    }
}

/**
 * The MIME filter passed to the picker: PDF, JPEG and PNG only.
 */
val ReceiptMimeTypes = arrayOf("application/pdf", "image/jpeg", "image/png")

/**
 * The formatter is built once with the default locale when this file's top-level values are
 * initialised, so a later locale change does not alter the month names. The pattern gives the full
 * month name followed by a four-digit year.
 */
private val monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())
fun monthLabel(m: YearMonth): String = m.format(monthFmt)

@Composable
fun MonthSwitcher(month: YearMonth, onChange: (YearMonth) -> Unit, modifier: Modifier = Modifier) {
    val c = W.c
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label take all the leftover width, which pushes the two buttons to
        // the end of the row.
        Text(monthLabel(month), style = WType.title3, color = c.text, modifier = Modifier.weight(1f))
        // YearMonth arithmetic rolls across years, so going back one month from January gives
        // December of the previous year.
        RoundButton(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Previous month") { onChange(month.minusMonths(1)) }
        Box(Modifier.size(8.dp))
        RoundButton(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Next month") { onChange(month.plusMonths(1)) }
    }
}

@Composable
private fun RoundButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    val c = W.c
    // Clipping comes before background and clickable, so both the fill and the touch ripple stay
    // inside the 40dp circle. The label is set as semantics on the box, and the icon passes a null
    // description so screen readers do not announce it twice.
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(c.raised).clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, tint = c.text) }
}

@Composable
fun budgetColor(level: BudgetLevel): Color = when (level) {
    BudgetLevel.ON_TRACK -> Brand.emerald
    BudgetLevel.WARNING -> Brand.amber
    BudgetLevel.OVER -> Brand.coral
    // Having no budget uses the theme's secondary color rather than a brand color.
    BudgetLevel.NO_BUDGET -> W.c.secondary
}

@Composable
fun ConfidenceBadge(confidence: Confidence, edited: Boolean) {
    val c = W.c
    // Order matters here: a user edit is checked first, so "You set this" replaces any confidence
    // label.
    when {
        edited -> Badge("You set this", c.positive)
        confidence == Confidence.CONFIDENT -> Badge(confidence.label, c.positive)
        confidence == Confidence.CHECK -> Badge(confidence.label, c.amberText)
        else -> Badge(confidence.label, c.secondary)
    }
}

/** Category iconography. */
fun categoryIcon(id: String): ImageVector = when (id) {
    "salary" -> Icons.Rounded.Work
    "business" -> Icons.Rounded.Business
    "dividends" -> Icons.AutoMirrored.Rounded.TrendingUp
    "rental" -> Icons.Rounded.Home
    "other_income" -> Icons.Rounded.Payments
    "housing" -> Icons.Rounded.Home
    "groceries" -> Icons.Rounded.ShoppingCart
    "dining" -> Icons.Rounded.Restaurant
    "transport" -> Icons.Rounded.DirectionsCar
    "utilities" -> Icons.Rounded.Bolt
    "health" -> Icons.Rounded.LocalHospital
    "education" -> Icons.Rounded.School
    "household" -> Icons.Rounded.CleaningServices
    "giving" -> Icons.Rounded.Favorite
    "lifestyle" -> Icons.Rounded.Theaters
    "subscriptions" -> Icons.Rounded.Subscriptions
    "insurance" -> Icons.Rounded.Shield
    "loans" -> Icons.Rounded.CreditCard
    "taxes" -> Icons.Rounded.AccountBalance
    "personal" -> Icons.Rounded.Person
    "receipt" -> Icons.AutoMirrored.Rounded.ReceiptLong
    else -> Icons.Rounded.Category
}

/**
 * categoryTint masks off the sign bit so that a negative hashCode still gives a non-negative
 * index. For example, a hash of 13 gives 13 % 6 = 1, which is blue. String hashes are
 * deterministic, so an id always maps to the same color, but different ids can share one.
 */
private val palette = listOf(Brand.emerald, Brand.blue, Brand.violet, Brand.amber, Brand.coral, Brand.slate)
/** Stable per-category color picked from the palette by the id's hash. */
fun categoryTint(id: String): Color = palette[(id.hashCode() and 0x7fffffff) % palette.size]

@Composable
fun NoteLine(text: String, color: Color = W.c.secondary, modifier: Modifier = Modifier) {
    // The 4dp horizontal padding is added after the caller's modifier.
    Text(
        text,
        style = WType.foot,
        color = color,
        modifier = modifier.padding(horizontal = 4.dp),
    )
}
