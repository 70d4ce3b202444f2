/*
 * The plan screens. LockedFeatureScreen stands in for a paid feature's route on a plan without it;
 * UpgradeSheet is the sheet shown for store.upgradeReason (a limit reached, a feature asked for, or
 * browsing). Both lead to PlansScreen through store.plansRequested. PlansScreen shows the current
 * plan, each plan with what it includes and, for a paid plan, what the billing gateway offers for
 * each of its products, a notify-me toggle for a plan not yet on sale, and the comparison table.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.da780bj88em3tbvi3ddwc.data.BillingPeriod
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanCatalog
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanFeature
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanOffer
import app.ixverix.da780bj88em3tbvi3ddwc.data.UpgradeReason
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthPlan
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

/**
 * This does not navigate or close itself. It only sets plansRequested, and whoever watches that
 * flag opens the plans.
 */
@Composable
fun LockedFeatureScreen(feature: PlanFeature, onBack: () -> Unit) {
    val store = LocalStore.current
    DetailScaffold(feature.title, onBack) {
        EmptyState(Icons.Rounded.Lock, feature.title, "${feature.pitch} Part of Premium and Family.", "See plans") {
            store.plansRequested = true
        }
    }
}

@Composable
fun UpgradeSheet(reason: UpgradeReason, onDismiss: () -> Unit) {
    val store = LocalStore.current
    // Each reason becomes a title and message pair. For a limit, with(reason.limit) makes freeMax,
    // plural and this refer to the limit. For example, freeMax 5 with 5 records gives "You've
    // reached 5" plus the plural, followed by the store's current count.
    val (title, message) = when (reason) {
        is UpgradeReason.Limit -> with(reason.limit) {
            "You've reached $freeMax $plural" to
                "The Free plan keeps up to $freeMax $plural and you have ${store.count(this)}. Premium and Family have no limit."
        }
        is UpgradeReason.Feature -> reason.feature.title to "${reason.feature.pitch} Part of Premium and Family."
        UpgradeReason.Browse -> "More with Premium" to "Unlimited records, the documents vault and insights."
    }
    FormSheet("Upgrade", onDismiss) {
        EmptyState(Icons.Rounded.WorkspacePremium, title, message, "See plans") {
            // The sheet is dismissed before plans are requested, so it closes as the plans open.
            onDismiss()
            store.plansRequested = true
        }
    }
}

@Composable
fun PlansScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    // The current plan is read once per composition, and both the hero card and each plan card's
    // badge compare against it.
    val current = store.plan

    DetailScaffold("Plans", { nav.back() }) {
        Column(Modifier.card(hero = true), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Your plan", style = WType.sub, color = c.secondary)
            Text(current.label, style = WType.title2, color = c.text)
            if (store.planIsTest) Badge("Test purchase", Brand.amber)
            // The paid-through date appears only on a paid plan whose entitlement has an
            // expiresAt.
            if (current.isPaid) store.entitlement.expiresAt?.let {
                Text("Paid through ${Fmt.mediumDate(it)}", style = WType.foot, color = c.secondary)
            }
        }

        // There is one card per WealthPlan entry, in declaration order, including the current
        // plan, which gets a badge instead of prices.
        WealthPlan.entries.forEach { p ->
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row {
                    Text(p.label, Modifier.weight(1f), style = WType.title3, color = c.text)
                    if (p == current) Badge("Current plan", Brand.emerald)
                }
                Text(p.tagline, style = WType.sub, color = c.secondary)
                p.features.forEach { Text("• $it", style = WType.foot, color = c.text) }
                // A paid plan's price comes only from the billing gateway, product by product.
                if (p.isPaid && p != current) BillingPeriod.entries.flatMap { PlanCatalog.products(it) }.filter { it.plan == p }.forEach { product ->
                    when (val offer = store.billing.offer(product)) {
                        is PlanOffer.Available -> Text("${product.label} · ${offer.formattedPrice}", style = WType.subStrong, color = c.text)
                        is PlanOffer.NotAvailable -> Text("${product.label}: ${offer.reason}", style = WType.foot, color = c.amberText)
                    }
                }
                // The notify-me toggle appears only for a plan not yet available. Its state is
                // read from wantsNotice, and toggleNotifyMe flips it.
                if (!p.isAvailable) FormToggle("Notify me when it's available", store.wantsNotice(p), { store.toggleNotifyMe(p) })
            }
        }

        PlanCatalog.comparison.forEach { section ->
            SectionTitle(section.title)
            GroupedCard {
                // The header row has an empty label, then one cell per WealthPlan entry in
                // declaration order. Each data row gives free, premium and family, and columns
                // match by position.
                item { ComparisonRow("", WealthPlan.entries.map { PlanCatalog.Cell.Text(it.label) }) }
                section.rows.forEach { row -> item { ComparisonRow(row.label, listOf(row.free, row.premium, row.family)) } }
            }
        }
        Text(PlanCatalog.CLOUD_SYNC_NOTE, style = WType.foot, color = c.secondary)
    }
}

/**
 * The label takes weight 1.6 and each cell takes 1. With three cells the label gets 1.6 / 4.6,
 * about 35% of the row width.
 */
@Composable
private fun ComparisonRow(label: String, cells: List<PlanCatalog.Cell>) {
    val c = W.c
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(label, Modifier.weight(1.6f), style = WType.foot, color = c.text)
        cells.forEach { cell ->
            when (cell) {
                PlanCatalog.Cell.Yes -> Icon(Icons.Rounded.Check, "Included", Modifier.weight(1f), Brand.emerald)
                // A dash marks a feature not included, while an included one gets a check with the
                // content description "Included".
                PlanCatalog.Cell.No -> Text("—", Modifier.weight(1f), style = WType.foot, color = c.secondary)
                is PlanCatalog.Cell.Text -> Text(cell.value, Modifier.weight(1f), style = WType.caption, color = c.text)
            }
        }
    }
}
