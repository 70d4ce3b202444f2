/*
 * Builds the wealth tab and the full insights screen from the shared store and navigation found in
 * composition locals. WealthScreen keeps an owner filter and an add-record flag. It turns the
 * filter into a scope and asks the store for a summary in that scope. That summary then feeds the
 * net worth card, the allocation card and the account-group rows. Cash flow, documents and
 * insights come from the store without a scope. AllocationCard turns the summary's per-bucket
 * amounts into donut slices and percentage rows, and compactNumber shortens the total shown in the
 * donut's centre.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppGood
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.ixverix.da780bj88em3tbvi3ddwc.data.AllocationBucket
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanFeature
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanLimit
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthSummary
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.BrandHeader
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Donut
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.InsightRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.NavRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.bucketColor

import java.math.BigDecimal
import java.util.Locale
import kotlin.math.abs

@Composable
fun WealthScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    // Both values are saved with rememberSaveable, so they outlive recomposition and configuration
    // changes. Changing owner recomputes scope and the summary on the next composition.
    var owner by rememberSaveable { mutableStateOf(OwnerFilter.ALL) }
    var adding by rememberSaveable { mutableStateOf(false) }
    // A null scope is handled as no filter below: every holding is counted, and the trend, monthly
    // change and footnote appear only in that case.
    val scope = owner.scope
    val summary = store.summary(scope)
    val cashFlow = store.cashFlowSummary()
    val insights = store.insights()

    TabPage {
        BrandHeader("Money & Assets In One Place") { nav.push("profile") }

        Segmented(OwnerFilter.entries, value = owner, label = { it.label }) { owner = it }

        // With an owner selected, the card gets an empty trend and a null delta rather than
        // whole-household figures.
        NetWorthCard(
            summary = summary,
            trend = if (scope == null) store.netWorthTrend() else emptyList(),
            change = if (scope == null) store.monthlyChange() else null,
            showsAxis = true,
        )

        // The empty state checks all holdings, not the scoped ones. An owner with no records of
        // their own still gets the allocation card while anyone else has holdings.
        if (store.holdings.isEmpty()) {
            EmptyState(Icons.Rounded.PieChart, "Map your wealth", "Add a home, a bank account or an investment to see your net worth and allocation.", "Add a record") {
                // The sheet opens only when store.allow accepts another holding; otherwise the tap
                // does nothing here.
                if (store.allow(PlanLimit.HOLDINGS)) adding = true
            }
        } else {
            AllocationCard(summary)
        }

        // For example, with 5 holdings of which 2 have owner equal to scope, the title reads "2
        // items"; with a null scope it reads "5 items".
        val count = store.holdings.count { scope == null || it.owner == scope }
        SectionTitle("Accounts", "$count items")
        GroupedCard {
            // Each triple pairs a group with its amount from the scoped summary and a row colour.
            // List order sets row order, and a tap opens the holdings route for that group.
            listOf(
                Triple(HoldingGroup.ASSET, summary.physicalAssets, Brand.emerald),
                Triple(HoldingGroup.INVESTMENT, summary.investments, Brand.blue),
                Triple(HoldingGroup.LIABILITY, summary.liabilities, Brand.coral),
                Triple(HoldingGroup.RECEIVABLE, summary.receivables, Brand.amber),
            ).forEach { (group, amount, color) ->
                item {
                    NavRow(group.icon, group.label, group.subtitle, Fmt.money(amount, store.base, true), color) {
                        nav.push(Routes.holdings(group))
                    }
                }
            }
        }

        SectionTitle("Money in & out")
        GroupedCard {
            item {
                NavRow(
                    Icons.Rounded.SwapHoriz, "Income & expenses", "Monthly surplus after bills & spending",
                    Fmt.money(cashFlow.surplus, store.base, true), Brand.emerald,
                ) { nav.push("cashFlow") }
            }
            item {
                NavRow(
                    Icons.Rounded.Lock, "Documents vault", "Deeds, policies, statements & contracts",
                    if (!store.has(PlanFeature.DOCUMENTS) && store.documents.isEmpty()) "Coming soon" else "${store.documents.size}", Brand.violet,
                ) { nav.push("documents") }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Wealth intelligence", modifier = Modifier.weight(1f))
            // The link needs more than three insights because the card below shows only the first
            // three. It appears only when some are hidden and the plan includes insights.
            if (insights.size > 3 && store.has(PlanFeature.INSIGHTS)) {
                Text("See all", color = c.link, style = WType.subStrong, modifier = Modifier.clickable { nav.push("intelligence") }.padding(4.dp))
            }
        }
        when {
            !store.has(PlanFeature.INSIGHTS) -> LockedFeatureCard(PlanFeature.INSIGHTS)
            insights.isEmpty() -> Text(
                "Insights appear once you add assets, debts, bills or income.",
                color = c.secondary, style = WType.sub, modifier = Modifier.card(),
            )
            else -> GroupedCard {
                insights.take(3).forEach { insight -> item { InsightRow(insight) } }
            }
        }

        if (scope == null) {
            Row(Modifier.padding(horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Icon(Icons.Rounded.GppGood, null, tint = c.secondary, modifier = Modifier.size(16.dp))
                Text(
                    "Net worth counts your share of each asset and debt once. Bill instalments are cash flow, not extra debt. Business stakes are valued separately from company bank balances.",
                    color = c.secondary, style = WType.foot,
                )
            }
        }
    }

    // The sheet is driven only by the adding flag. Its callback clears the flag, which removes the
    // sheet on the next composition.
    if (adding) {
        HoldingFormSheet(HoldingGroup.ASSET, null) { adding = false }
    }
}

/**
 * Buckets that are missing or not above zero are dropped, and total sums only the kept values. The
 * percentages therefore split the visible slices: 300 in one bucket and 100 in another give 75%
 * and 25%. The header and the donut centre use summary.totalAssets instead of this sum.
 */
@Composable
fun AllocationCard(summary: WealthSummary) {
    val c = W.c
    val entries = AllocationBucket.entries.mapNotNull { bucket ->
        val value = summary.allocation[bucket]?.toDouble() ?: 0.0
        if (value > 0) bucket to value else null
    }
    val total = entries.sumOf { it.second }

    // animateContentSize eases height changes when the number of bucket rows changes, such as
    // after switching owner.
    Column(Modifier.card().animateContentSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Asset allocation", color = c.text, style = WType.title3, modifier = Modifier.weight(1f))
            Text("Total: ${Fmt.money(summary.totalAssets, summary.currency, true)}", color = c.secondary, style = WType.sub)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.Center) {
                // Slice sizes are the raw bucket values paired with each bucket's colour, in
                // AllocationBucket entry order, the same order as the legend rows.
                Donut(entries.map { bucketColor(it.first) to it.second }, size = 150.dp)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(summary.currency.name, color = c.secondary, style = WType.caption)
                    Text(compactNumber(summary.totalAssets), color = c.text, style = WType.title3)
                    Text("Total", color = c.secondary, style = WType.caption)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                entries.forEach { (bucket, value) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).background(bucketColor(bucket), CircleShape))
                        Text(bucket.label, color = c.text, style = WType.sub, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                        Text(
                            if (total > 0) Fmt.percent(value / total) else "0%",
                            color = c.text, style = WType.sub.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lists every insight with no three-item cap, and shows the health score with a fixed explanation
 * of its weights. This composable does not check PlanFeature.INSIGHTS itself.
 */
@Composable
fun IntelligenceScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    val insights = store.insights()
    // The back action pops navigation rather than pushing a route.
    DetailScaffold("Wealth intelligence", { nav.back() }) {
        HealthCard(store.healthScore(), null)
        Text(
            "Score blends liquidity (35), debt-to-assets (30), on-time bills (15), goal progress (10) and savings rate (10). " +
                "Insights describe your actual records, not market predictions.",
            color = c.secondary, style = WType.foot,
        )
        if (insights.isEmpty()) {
            Text("Insights appear once you add assets, debts, bills or income.", color = c.secondary, style = WType.sub, modifier = Modifier.card())
        } else {
            GroupedCard { insights.forEach { item { InsightRow(it) } } }
        }
    }
}

/**
 * Thresholds use the absolute value, so negative amounts get the same suffixes with their sign
 * kept. Locale.US fixes the decimal mark as a dot on any device. The BigDecimal is turned into a
 * double before formatting.
 */
private fun compactNumber(value: BigDecimal): String {
    val d = value.toDouble(); val a = abs(d)
    // Worked values: 1,240,000 gives "1.2M", 12,400 gives "12K" and 999 gives "999". Because "M"
    // starts only at one million, 999,600 gives "1000K".
    return when { a >= 1_000_000 -> "%.1fM".format(Locale.US, d / 1_000_000); a >= 1_000 -> "%.0fK".format(Locale.US, d / 1_000); else -> "%.0f".format(Locale.US, d) }
}
