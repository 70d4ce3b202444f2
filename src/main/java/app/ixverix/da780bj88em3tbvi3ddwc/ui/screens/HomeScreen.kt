/*
 * Builds the home tab as one scrolling column of cards, reading all data from the store and
 * navigator supplied through composition locals. HomeScreen computes the overdue bills, the
 * due-soon list and a wealth summary on each recomposition. It passes them to NetWorthCard,
 * OverdueBanner, HealthCard and QuickStats, which mostly just render their inputs; QuickStats also
 * reads the store for the monthly bill figure. Taps go back through the navigator by pushing named
 * routes or switching tabs, and the overdue banner first sets the bills segment so the bills tab
 * opens on overdue items. The due window and the add-bill sheet flag are saveable local state, so
 * they survive recreation.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.TrendingDown
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillsSegment
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Insight
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanFeature
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanLimit
import app.ixverix.da780bj88em3tbvi3ddwc.data.TrendPoint
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthSummary
import app.ixverix.da780bj88em3tbvi3ddwc.data.roundedScale
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.AppBackground
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.BillRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.BrandHeader
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Ring
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.TrendChart
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.pressable
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.AppTab
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

import java.time.LocalTime
import java.util.Locale

/**
 * Home tab: greeting, net-worth card with its trend, overdue banner, due soon,
 * financial health and quick stats.
 */

// ---- Shared tab page scaffold -------------------------------------------------

@Composable
fun TabPage(spacing: Int = 18, content: @Composable ColumnScope.() -> Unit) {
    AppBackground {
        // verticalScroll comes before the status-bar and padding modifiers, so the inset and the
        // 24dp bottom gap sit inside the scrolled content and move with it instead of staying
        // fixed; spacing is read as dp between every child.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(spacing.dp),
            content = content,
        )
    }
}

// ---- Home ---------------------------------------------------------------------

@Composable
fun HomeScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    // Starts at 7 and is only changed by the Segmented control below, whose options are 7 and 30.
    // Changing it recomputes both the due list and the total.
    var dueDays by rememberSaveable { mutableIntStateOf(7) }
    // Controls whether BillFormSheet is shown at the bottom; it is set to true only after
    // store.allow(PlanLimit.BILLS) passes.
    var addBill by rememberSaveable { mutableStateOf(false) }

    // Read once, so every overdue bill is compared against the same instant.
    val now = DateUtil.now()
    // Snoozed bills stay hidden from the banner until their snooze ends
    val overdue = store.overdueBills().filter { (it.snoozedUntil ?: Long.MIN_VALUE) <= now }
    val due = store.dueSoon(dueDays)
    // The same summary feeds both the net worth card and the quick stats, so the two always show
    // one snapshot.
    val s = store.summary()

    TabPage {
        BrandHeader(
            greeting = homeSubtitle(store.settings.userName),
            unread = store.unreadCount,
            onInbox = { nav.push("inbox") },
            onProfile = { nav.push("profile") },
        )
        SyncIndicator(store.cloudStatus) { nav.push("cloud") }
        // The whole card opens the Wealth tab. Passing false for showsAxis selects the compact
        // variant: 28sp text and a 130x80dp chart.
        Box(Modifier.pressable { nav.tab(AppTab.WEALTH) }) {
            NetWorthCard(s, store.netWorthTrend(), store.monthlyChange(), false)
        }

        // The banner expands and fades in when the first overdue bill appears, and collapses when
        // the last one clears or is snoozed.
        AnimatedVisibility(
            visible = overdue.isNotEmpty(),
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // The segment is assigned before the tab switch, so the bills screen is already on the
            // overdue list when it opens.
            OverdueBanner(overdue) { store.billsSegment = BillsSegment.OVERDUE; nav.tab(AppTab.BILLS) }
        }

        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
            Text("Due soon", Modifier.weight(1f), style = WType.title2, color = W.c.text)
            // The label lambda turns each option into text, so the options read "7 days" and "30
            // days"; the trailing lambda stores the chosen value.
            Segmented(
                listOf(7, 30),
                dueDays,
                { "$it days" },
                Modifier.width(190.dp),
            ) { dueDays = it }
        }

        // animateContentSize smooths the height jump when switching between the three branches, or
        // when the list grows from 7 to 30 days.
        Column(Modifier.animateContentSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Order matters. An empty bill store also gives an empty due list, so the "no bills
            // yet" case must be checked first or it would show the calm message instead.
            when {
                store.bills.isEmpty() -> EmptyState(
                    Icons.Rounded.EditCalendar,
                    "No bills yet",
                    "Add rent, internet, insurance or subscriptions and PesaOS will remind you before they're due.",
                    "Add your first bill",
                    onAction = { if (store.allow(PlanLimit.BILLS)) addBill = true }
                )
                // Reached when bills exist but none fall inside the chosen window.
                due.isEmpty() -> Column(
                    Modifier.card().padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Rounded.Verified, null, Modifier.size(36.dp), Brand.emerald)
                    Text("Nothing due in the next $dueDays days", style = WType.headline, color = W.c.text)
                    Text("Enjoy the calm. We'll remind you ahead of time.", style = WType.sub, color = W.c.secondary)
                }
                else -> {
                    GroupedCard {
                        // Each row opens that bill's detail route, built from its id.
                        due.forEach { b -> item { BillRow(b) { nav.push(Routes.bill(b.id)) } } }
                    }
                    // Only the first element of the pair is used. It is asked for the same dueDays
                    // window as the list above.
                    val total = store.upcomingTotal(dueDays).first
                    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
                        Text("Total due in $dueDays days", Modifier.weight(1f), style = WType.sub, color = W.c.secondary)
                        Text(Fmt.money(total, store.base), style = WType.subStrong, color = W.c.text)
                    }
                }
            }
        }

        // Uses the same plan-limit check as the empty-state action, so both entry points follow
        // one rule.
        PrimaryButton(title = "Add a bill", icon = Icons.Rounded.Add, onClick = { if (store.allow(PlanLimit.BILLS)) addBill = true })

        // The health card stays hidden until there is at least one holding or one bill.
        if (store.holdings.isNotEmpty() || store.bills.isNotEmpty()) {
            Box(Modifier.pressable { nav.tab(AppTab.WEALTH) }) {
                HealthCard(
                    score = store.healthScore(),
                    topInsight = if (store.has(PlanFeature.INSIGHTS)) store.insights().firstOrNull() else null,
                )
            }
        }

        QuickStats(s)
    }

    // This sits outside TabPage, so the sheet is not part of the scrolling column. Its trailing
    // lambda clears addBill, and the sheet stays composed until that lambda runs.
    if (addBill) BillFormSheet(null) { addBill = false }
}

/**
 * A blank or whitespace-only name gives a fixed tagline. Otherwise the greeting depends on the
 * device's local hour: for example, "  Ann Lee " at 14:00 gives "Good afternoon, Ann".
 */
private fun homeSubtitle(name: String): String {
    val n = name.trim()
    if (n.isEmpty()) return "A calmer tomorrow"
    // The hour is read at composition time, so the greeting only changes when the screen
    // recomposes.
    val h = LocalTime.now().hour
    val greet = when {
        h < 12 -> "Good morning"
        h < 17 -> "Good afternoon"
        else -> "Good evening"
    }
    // The name was trimmed first, so the first token split on a single space is never empty; "Ann
    // Lee" still gives "Ann".
    return "$greet, ${n.split(" ").first()}"
}

// ---- Net worth card -----------------------------------------------------------

@Composable
fun NetWorthCard(summary: WealthSummary, trend: List<TrendPoint>, change: Double?, showsAxis: Boolean) {
    // showsAxis switches between two sizes: 32sp text with a 160x110dp chart, or 28sp with
    // 130x80dp. It is also passed through to Fmt.money and TrendChart.
    val c = W.c
    Row(
        modifier = Modifier.card(hPadding = 20.dp, hero = true),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
            Text("Net worth", style = WType.sub, color = c.secondary)
            // The amount never wraps and is not cut off. A very long amount draws past its bounds
            // instead of showing an ellipsis.
            Text(
                Fmt.money(summary.netWorth, summary.currency, showsAxis),
                style = WType.hero.copy(fontSize = if (showsAxis) 32.sp else 28.sp),
                color = c.text,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Visible,
            )
            // The Row returns Unit, so let gives a non-null result whenever change is non-null.
            // The elvis fallback text therefore appears only when change itself is null.
            change?.let { chg ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Zero counts as up, so an unchanged month shows "+0.0%" in the positive
                    // color.
                    val up = chg >= 0
                    Icon(
                        if (up) Icons.AutoMirrored.Rounded.TrendingUp else Icons.AutoMirrored.Rounded.TrendingDown,
                        null,
                        Modifier.size(18.dp),
                        if (up) c.positive else c.coralText,
                    )
                    // chg is a fraction: 0.034 becomes "+3.4%", and -0.0123 becomes "-1.2%" with
                    // the minus sign coming from the formatter. Locale.US keeps a dot as the
                    // decimal separator.
                    Text(
                        "${if (up) "+" else ""}${"%.1f".format(Locale.US, chg * 100)}% this month",
                        style = WType.subStrong,
                        color = if (up) c.positive else c.coralText,
                    )
                }
            } ?: Text("Add assets to track your trend", style = WType.sub, color = c.secondary)

            if (summary.convertedFrom.isNotEmpty()) {
                // Names are sorted so the text is stable. For example, converted entries named USD
                // and EUR read "Includes EUR, USD".
                val lists = summary.convertedFrom.map { it.name }.sorted().joinToString(", ")
                // The rate-date suffix is added only when oldestRateDate is present.
                val dateText = summary.oldestRateDate?.let { " · rates from ${Fmt.shortDate(it)}" } ?: ""
                Text("Includes $lists$dateText", style = WType.caption.copy(fontWeight = null), color = c.secondary)
            }
            // This warns how many entries could not be converted into the summary currency.
            if (summary.unconverted.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(14.dp), c.amberText)
                    Text("${summary.unconverted.size} not converted", style = WType.caption, color = c.amberText)
                }
            }
        }
        // A line needs at least two points. With fewer, no chart is drawn and the text column
        // takes the full width.
        if (trend.size >= 2) {
            TrendChart(trend, showsAxis, if (showsAxis) 160.dp else 130.dp, if (showsAxis) 110.dp else 80.dp)
        }
    }
}

// ---- Overdue banner -----------------------------------------------------------

@Composable
fun OverdueBanner(bills: List<Bill>, onClick: () -> Unit) {
    val c = W.c
    val shape = RoundedCornerShape(20.dp)
    // A single bill shows its name and remainingThisCycle in its own currency. Two or more show
    // only the count.
    val title = if (bills.size == 1) {
        "1 overdue: ${bills[0].name} ${Fmt.money(bills[0].remainingThisCycle, bills[0].currency)}"
    } else "${bills.size} bills are overdue"
    // The whole banner is one tap target with haptic feedback; the coral fill and border use the
    // same rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(haptic = true, onClick = onClick)
            .background(Brand.coral.copy(alpha = 0.16f), shape)
            .border(1.dp, Brand.coral.copy(alpha = 0.45f), shape)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(38.dp).background(Brand.coral, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.PriorityHigh, null, Modifier.size(22.dp), Color.White) }
        Text(title, Modifier.weight(1f), style = WType.subStrong, color = c.text)
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = c.secondary)
    }
}

// ---- Health card --------------------------------------------------------------

fun scoreColor(score: Int): Color = when {
    score >= 70 -> Brand.emerald
    score >= 45 -> Brand.amber
    else -> Brand.coral
}

fun scoreLabel(score: Int): String = when {
    score >= 70 -> "Strong"
    score >= 45 -> "Fair"
    else -> "Needs care"
}

/**
 * HealthCard expects a score out of 100: the ring fills score / 100.0, so 82 draws 0.82 of the
 * ring. The double divisor avoids integer division, which would give 0 for any score under 100.
 */
@Composable
fun HealthCard(score: Int, topInsight: Insight?) {
    val c = W.c
    Row(
        modifier = Modifier.card(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Ring(progress = score / 100.0, color = scoreColor(score), size = 62.dp, stroke = 7.dp) {
            Text(score.toString(), style = WType.title3, color = c.text)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Financial health · ${scoreLabel(score)}", style = WType.subStrong, color = c.text)
            Text(
                topInsight?.detail ?: "Add records to unlock insights.",
                style = WType.foot,
                color = c.secondary,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// ---- Quick stats --------------------------------------------------------------

@Composable
private fun QuickStats(summary: WealthSummary) {
    // Only the first element of monthlyBillObligations is shown, passed through roundedScale with
    // 0. All four tiles are formatted in store.base, whatever the summary's own currency.
    val store = LocalStore.current
    val cycle = store.monthlyBillObligations()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Stat("Cash on hand", Fmt.money(summary.cash, store.base, true), Icons.Rounded.Payments, Brand.amber, Modifier.weight(1f))
            Stat("Investments", Fmt.money(summary.investments, store.base, true), Icons.AutoMirrored.Rounded.TrendingUp, Brand.blue, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Stat("Monthly bills", Fmt.money(cycle.first.roundedScale(0), store.base, true), Icons.Rounded.CalendarMonth, Brand.coral, Modifier.weight(1f))
            Stat("Owed to you", Fmt.money(summary.receivables, store.base, true), Icons.Rounded.HowToReg, Brand.emerald, Modifier.weight(1f))
        }
    }
}

/**
 * Stat renders one tile. The outer Box carries the caller's weight modifier so each tile takes an
 * equal share of its row. The value stays on one line with an ellipsis, and the title sits below
 * it.
 */
@Composable
private fun Stat(title: String, value: String, icon: ImageVector, tint: Color, modifier: Modifier) {
    val c = W.c
    Box(modifier) {
        Column(
            Modifier.card(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint)
            Text(value, style = WType.moneyRow.copy(fontSize = 17.sp), color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(title, style = WType.caption.copy(fontWeight = FontWeight.Normal), color = c.secondary)
        }
    }
}
