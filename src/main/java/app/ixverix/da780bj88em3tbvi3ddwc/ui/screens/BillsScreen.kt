/*
 * The Bills tab. A segmented control bound to store.billsSegment picks what the page lists: the
 * active bills by category group with what is due in the next 30 days (Calendar), every cycle due
 * in the next 60 days by date (Timeline), the overdue bills, the monthly budget (BudgetSection) or
 * the payments made, newest first. Adding a bill goes through the plan's bill limit; a bill row
 * opens the bill's page.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.ixverix.da780bj88em3tbvi3ddwc.data.BillStatus
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillsSegment
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.PaymentPaidOnDescComparator
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanLimit
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.BillRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.NavRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PageHeader
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PaymentRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Routes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.groupColor

@Composable
fun BillsScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val context = LocalContext.current
    val c = W.c
    var adding by rememberSaveable { mutableStateOf(false) }
    val addBill = { if (store.allow(PlanLimit.BILLS)) adding = true }
    val active = store.activeBills()
    val inactive = store.bills.filter { it.status == BillStatus.PAUSED || it.status == BillStatus.CANCELLED }
    val (monthly, _) = store.monthlyBillObligations()

    TabPage {
        PageHeader("Bills", "${active.size} active · ${Fmt.money(monthly, store.base, true)} a month", Icons.Rounded.Add, "Add bill", addBill)
        Segmented(BillsSegment.entries, store.billsSegment, { it.label }) { store.billsSegment = it }

        when (store.billsSegment) {
            BillsSegment.CALENDAR -> {
                val overdue = store.overdueBills()
                if (overdue.isNotEmpty()) OverdueBanner(overdue) { store.billsSegment = BillsSegment.OVERDUE }
                if (active.isEmpty() && inactive.isEmpty()) {
                    EmptyState(Icons.Rounded.EditCalendar, "No bills yet", "Add rent, internet, insurance or subscriptions to be reminded before they're due.", "Add a bill", addBill)
                } else {
                    val due = store.dueSoon(30)
                    val (total, _) = store.upcomingTotal(30)
                    SectionTitle("Due in 30 days", Fmt.money(total, store.base))
                    if (due.isEmpty()) Text("Nothing due in the next 30 days", Modifier.card(), style = WType.sub, color = c.secondary)
                    else GroupedCard(70.dp) { due.forEach { b -> item { BillRow(b) { nav.push(Routes.bill(b.id)) } } } }
                    // One card per category group, groups in their declared order.
                    active.sortedWith(compareBy(BillCategoryGroupComparator()) { it.category })
                        .groupBy { it.category.group }.forEach { (group, bills) ->
                            SectionTitle(group.label, "${bills.size}")
                            GroupedCard(70.dp) { bills.forEach { b -> item { BillRow(b) { nav.push(Routes.bill(b.id)) } } } }
                        }
                    // Paused and cancelled bills after the active ones, so they can be resumed.
                    if (inactive.isNotEmpty()) {
                        SectionTitle("Paused & cancelled", "${inactive.size}")
                        GroupedCard(70.dp) { inactive.forEach { b -> item { BillRow(b) { nav.push(Routes.bill(b.id)) } } } }
                    }
                }
            }
            BillsSegment.TIMELINE -> {
                val today = DateUtil.startOfDay(DateUtil.now())
                val upcoming = store.occurrences(today, DateUtil.addDays(today, 60))
                if (upcoming.isEmpty()) Text("No bills due in the next 60 days", Modifier.card(), style = WType.sub, color = c.secondary)
                else GroupedCard(70.dp) {
                    upcoming.forEach { o ->
                        item {
                            NavRow(o.bill.category.icon, o.bill.name, Fmt.mediumDate(o.date),
                                Fmt.money(if (o.isCurrentCycle) o.bill.remainingThisCycle else o.bill.amount, o.bill.currency),
                                groupColor(o.bill.category.group)) { nav.push(Routes.bill(o.bill.id)) }
                        }
                    }
                }
            }
            BillsSegment.OVERDUE -> {
                val overdue = store.overdueBills()
                if (overdue.isEmpty()) EmptyState(Icons.Rounded.Verified, "Nothing overdue", "Every active bill is paid up or not yet due.")
                else GroupedCard(70.dp) { overdue.forEach { b -> item { BillRow(b) { nav.push(Routes.bill(b.id)) } } } }
            }
            BillsSegment.BUDGET -> BudgetSection()
            BillsSegment.HISTORY -> {
                val paid = store.payments.sortedWith(PaymentPaidOnDescComparator())
                if (paid.isEmpty()) EmptyState(Icons.Rounded.History, "No payments yet", "Payments you record on a bill show up here.")
                else GroupedCard(70.dp) {
                    paid.forEach { p ->
                        // A payment with a receipt opens it; others are plain rows.
                        val receipt = store.document(p.receiptDocID)
                        item { PaymentRow(p, true, receipt?.let { { openDocument(context, store, it) } }) }
                    }
                }
            }
        }
    }

    if (adding) BillFormSheet(null) { adding = false }
}
