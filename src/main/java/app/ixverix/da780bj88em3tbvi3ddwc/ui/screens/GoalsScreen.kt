/*
 * Renders the goals tab: a summary card that totals every goal in the base currency, one card per
 * goal with its progress and monthly pace, and sheets for creating, editing and paying into goals.
 * GoalsScreen reads goals from the store through LocalStore, sorts them, and keeps three pieces of
 * saveable state that decide which sheet is open. Each sheet closes by calling onDismiss, which
 * clears its flag or id. Changes go back through store.upsertGoal, store.deleteGoal and
 * store.contribute, and the screen then recomposes from the store's data. goalTint gives every
 * goal kind one colour, used by the cards.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Celebration
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.TrackChanges
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.Goal
import app.ixverix.da780bj88em3tbvi3ddwc.data.GoalKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanLimit
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.divSafe
import app.ixverix.da780bj88em3tbvi3ddwc.data.roundedScale
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormDateRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PageHeader
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.ProgressBar
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Ring
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SectionTitle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.pressable
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Rounded

import java.math.BigDecimal
import java.time.temporal.ChronoUnit

/**
 * Maps each goal kind to a brand colour. The when has no else branch, so a new GoalKind entry will
 * not compile until it gets a colour here.
 */
fun goalTint(kind: GoalKind): Color = when (kind) {
    GoalKind.SAVINGS -> Brand.emerald
    GoalKind.EMERGENCY -> Brand.coral
    GoalKind.EDUCATION -> Brand.blue
    GoalKind.RETIREMENT -> Brand.amber
    GoalKind.MILESTONE -> Brand.violet
}

/** Goals tab: overall progress, goal cards and the add, edit and contribute sheets. */
@Composable
fun GoalsScreen() {
    val store = LocalStore.current
    // Only the new-goal form uses a flag. Editing and contributing keep a goal id instead of the
    // Goal itself, so the value fits in saved state and every recomposition reads the store's
    // current copy.
    var showGoalForm by rememberSaveable { mutableStateOf(false) }
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var contributingId by rememberSaveable { mutableStateOf<String?>(null) }
    // Unreached goals sort first (key 0), then reached ones (key 1), and inside each group the
    // earliest target date comes first. Long.MAX_VALUE puts undated goals last in their group. For
    // example, a reached goal due next month sorts after an unreached goal with no date.
    // sortedWith is stable, so ties keep the store's order.
    val goals = store.goals.sortedWith(compareBy({ if (it.isReached) 1 else 0 }, { it.targetDate ?: Long.MAX_VALUE }))

    TabPage {
        PageHeader("Goals", "Build the future you're planning for", Icons.Rounded.Add, "Add goal") {
            // The add action opens the form only when store.allow(PlanLimit.GOALS) returns true.
            // Otherwise the tap does nothing here.
            if (store.allow(PlanLimit.GOALS)) { showGoalForm = true }
        }
        // The empty state's button goes through the same plan-limit check as the header action.
        if (goals.isEmpty()) {
            EmptyState(
                Icons.Rounded.TrackChanges, "Set your first goal",
                "An emergency fund, school fees, a home deposit or your first million — track progress here.",
                "Add a goal", { if (store.allow(PlanLimit.GOALS)) { showGoalForm = true } },
            )
        } else {
            OverallGoalsCard(goals)
            // The subtitle changes with the count: one goal reads "1 goal" and three read "3
            // goals".
            SectionTitle("Your goals", "${goals.size} " + if (goals.size == 1) "goal" else "goals")
            for (g in goals) {
                // key(g.id) ties each card's composition state to its goal. When a contribution or
                // deletion reorders the list, state does not move to another card.
                key(g.id) {
                    GoalCard(
                        g,
                        onContribute = { contributingId = g.id },
                        onEdit = { editingId = g.id },
                        onDelete = { store.deleteGoal(g.id); store.showToast("Goal deleted", ToastKind.DELETE) },
                    )
                }
            }
        }
    }
    // Passing null as the existing goal makes the sheet create a new one.
    if (showGoalForm) GoalFormSheet(null) { showGoalForm = false }
    editingId?.let { id ->
        val g = store.goal(id)
        // If the goal is gone from the store, for example after a delete, no sheet is shown. The
        // LaunchedEffect clears the id after composition instead of writing state during
        // composition.
        if (g != null) GoalFormSheet(g) { editingId = null } else LaunchedEffect(id) { editingId = null }
    }
    contributingId?.let { id ->
        val g = store.goal(id)
        // Same handling as editing: a missing goal clears contributingId through an effect.
        if (g != null) ContributeSheet(g) { contributingId = null } else LaunchedEffect(id) { contributingId = null }
    }
}

@Composable
private fun OverallGoalsCard(goals: List<Goal>) {
    val store = LocalStore.current
    val c = W.c
    // These accumulators and the counter are plain locals. They are rebuilt on every recomposition
    // from the goals passed in.
    var savedConv = BigDecimal.ZERO
    var targetConv = BigDecimal.ZERO
    var unconverted = 0
    goals.forEach { g ->
        val s = store.convert(g.saved, g.currency, store.base)
        val t = store.convert(g.target, g.currency, store.base)
        // A goal adds to the totals only if both its saved and target amounts convert. If its
        // target converts but its saved amount does not, the goal is left out of both sums and
        // counted as unconverted. This keeps the ratio's numerator and denominator over the same
        // goals.
        if (s != null && t != null) { savedConv += s; targetConv += t } else unconverted++
    }
    // The ratio stays 0 when no target converted, so there is no division by a zero total. It is
    // capped at 1.0: saved 1200 against target 1000 gives 1.2, and the ring shows 1.0.
    val ratio = if (targetConv > BigDecimal.ZERO) savedConv.divSafe(targetConv).toDouble().coerceAtMost(1.0) else 0.0
    // The reached count covers every goal, including those left out of the converted totals.
    val reached = goals.count { it.isReached }
    Row(
        Modifier.card(hero = true),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring and its percentage label use the same capped ratio, so together they never show
        // more than full.
        Ring(ratio, Brand.emerald, 86.dp, 10.dp) {
            Text(Fmt.percent(ratio), color = c.text, style = WType.moneyRow.copy(fontSize = 17.sp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Saved across goals", color = c.secondary, style = WType.sub)
            Text(Fmt.money(savedConv.roundedScale(0), store.base, true), color = c.text, style = WType.title2.copy(fontSize = 26.sp), maxLines = 1)
            Text("of " + Fmt.money(targetConv.roundedScale(0), store.base, true) + " · $reached reached", color = c.secondary, style = WType.foot)
            // This amber line appears only when at least one goal was left out for lack of a rate.
            if (unconverted > 0) Text("$unconverted goal(s) need an exchange rate", color = c.amberText, style = WType.caption)
            // store.total runs over the saved amounts of goals whose target converts. copy(missing
            // = 0) clears its missing count so the note does not report missing rates again; the
            // amber line above already covers them.
            ConversionNote(goals.filter { store.convert(it.target, it.currency, store.base) != null }
                .map { it.saved to it.currency }.let { store.total(it) }.copy(missing = 0), store.base)
        }
    }
}

@Composable
private fun GoalCard(goal: Goal, onContribute: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    val c = W.c
    val tint = goalTint(goal.kind)
    // Reads as "<kind label> · by <month year>" when a target date is set, and just the kind label
    // when it is not.
    val dueSub = goal.targetDate?.let { "${goal.kind.label} · by ${Fmt.monthYear(it)}" } ?: goal.kind.label
    // ChronoUnit.MONTHS counts only whole months between now and the target date. A date less than
    // a month away or already past gives 0 or fewer, so monthlyNeeded is null and no pace is
    // shown. Otherwise the amount still to save is spread evenly: target 12000, saved 3000, 9
    // months gives 1000 per month.
    val monthlyNeeded = goal.targetDate?.let { td ->
        val months = ChronoUnit.MONTHS.between(DateUtil.toDateTime(DateUtil.now()), DateUtil.toDateTime(td))
        if (months <= 0) null else goal.target.subtract(goal.saved).divSafe(months.toBigDecimal()).roundedScale(0)
    }

    // animateContentSize smooths the height change when the bottom row switches between the pace
    // row and the reached message.
    Column(
        Modifier.card().animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // A reached goal swaps its kind icon and tint for Verified and emerald, and the
            // progress bar below does the same.
            IconTile(if (goal.isReached) Icons.Rounded.Verified else goal.kind.icon, if (goal.isReached) Brand.emerald else tint)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(goal.name, color = c.text, style = WType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(dueSub, color = c.secondary, style = WType.foot)
            }
            OverflowMenu(listOf(
                MenuAction("Edit", Icons.Rounded.Edit, false, onEdit),
                MenuAction("Delete", Icons.Rounded.Delete, true, onDelete),
            ), "More actions for ${goal.name}")
        }

        // amounts + bar
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                // The card shows amounts in the goal's own currency, unconverted, unlike the
                // overall card.
                Text(Fmt.money(goal.saved, goal.currency, true), color = c.text, style = WType.title3)
                Spacer(Modifier.width(6.dp))
                Text(
                    "of " + Fmt.money(goal.target, goal.currency, true),
                    Modifier.weight(1f).padding(bottom = 2.dp), color = c.secondary, style = WType.sub,
                )
                // The percentage turns to the positive colour once the goal is reached.
                Text(Fmt.percent(goal.progress), color = if (goal.isReached) c.positive else c.text, style = WType.subStrong)
            }
            ProgressBar(goal.progress, if (goal.isReached) Brand.emerald else tint, 10.dp)
        }

        if (goal.isReached) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(18.dp), c.positive)
                Text("Goal reached — well done!", color = c.positive, style = WType.subStrong)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // An empty string is used when there is no pace, rather than dropping the Text.
                // The weighted slot stays, so the Add money pill stays right-aligned.
                Text(
                    monthlyNeeded?.let { "Save " + Fmt.money(it, goal.currency, true) + "/mo to stay on track" } ?: "",
                    Modifier.weight(1f), color = c.secondary, style = WType.foot,
                )
                // pressable comes first in the modifier chain, so the tap area covers the whole
                // pill, including its padding.
                Row(
                    Modifier
                        .pressable(haptic = true, onClick = onContribute)
                        .clip(CircleShape)
                        .background(Brand.emerald.copy(alpha = 0.15f))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(Icons.Rounded.Add, null, Modifier.size(18.dp), Brand.emerald)
                    Text("Add money", color = Brand.emerald, style = WType.subStrong)
                }
            }
        }
    }
}

@Composable
fun GoalFormSheet(existing: Goal?, onDismiss: () -> Unit) {
    val store = LocalStore.current
    // Each field is seeded from the existing goal, or from defaults for a new one, only on first
    // composition. After that, rememberSaveable keeps the user's edits across configuration
    // changes.
    var name by rememberSaveable { mutableStateOf(existing?.name ?: "") }
    var kind by rememberSaveable { mutableStateOf(existing?.kind ?: GoalKind.SAVINGS) }
    var target by rememberSaveable { mutableStateOf(existing?.let { Fmt.editAmount(it.target) } ?: "") }
    // A saved amount of zero opens as an empty field rather than "0", so the field's "0" hint
    // shows. On save, an empty field becomes zero again.
    var saved by rememberSaveable { mutableStateOf(existing?.let { if (it.saved.signum() == 0) "" else Fmt.editAmount(it.saved) } ?: "") }
    var currency by rememberSaveable { mutableStateOf(existing?.currency ?: store.base) }
    // New goals start with a target date switched on. Existing goals keep whether they had one.
    var hasDate by rememberSaveable { mutableStateOf(existing == null || existing.targetDate != null) }
    // The default due date is one year from now. It stays in state even while the toggle is off.
    var dueDate by rememberSaveable { mutableLongStateOf(existing?.targetDate ?: DateUtil.addYears(DateUtil.now(), 1)) }

    val t = Fmt.parseDecimal(target)
    // Saving needs a non-blank name, a target that parses and is above zero, and a saved amount
    // that is empty or parses. For example, target "0" or saved "abc" keeps Save disabled.
    val canSave = name.isNotBlank() && t != null && t > BigDecimal.ZERO &&
        (saved.isEmpty() || Fmt.parseDecimal(saved) != null)

    // onSave checks t again, which also gives the non-null value. It treats an empty saved field
    // as zero, raises a negative saved amount to zero, and trims the name. A new goal is built
    // with the Goal constructor, and fields not passed, such as id, come from its defaults. An
    // edited goal keeps those fields from existing. With the toggle off, targetDate is stored as
    // null and the remembered dueDate is dropped.
    FormSheet(
        title = if (existing == null) "New goal" else "Edit goal",
        onDismiss = onDismiss, canSave = canSave, onSave = {
            val tv = t ?: return@FormSheet
            val sv = Fmt.parseDecimal(saved) ?: BigDecimal.ZERO
            store.upsertGoal(
                (existing ?: Goal(name = name, kind = kind, target = tv, saved = sv, currency = currency)).copy(
                    name = name.trim(), kind = kind, target = tv, saved = sv.max(BigDecimal.ZERO),
                    currency = currency, targetDate = if (hasDate) dueDate else null,
                ),
            )
            store.showToast(if (existing == null) "Goal added" else "Goal updated")
            onDismiss()
        },
    ) {
        FormSection {
            item { FormTextField(name, { name = it }, "Goal name") }
            // The type picker offers every GoalKind entry, shown with its label and icon.
            item { FormPicker("Type", GoalKind.entries, kind, labelOf = { it.label }, iconOf = { it.icon }, onSelect = { kind = it }) }
        }
        FormSection("Amounts") {
            item {
                // Each option reads as the code name, then "·", then the currency name. Changing
                // the currency relabels the entered amounts without converting them.
                FormPicker("Currency", CurrencyCode.entries, currency,
                    labelOf = { "${it.name} · ${it.currencyName}" }, onSelect = { currency = it })
            }
            item { FormTextField(target, { target = it }, "0", "Target", KeyboardType.Decimal) }
            item { FormTextField(saved, { saved = it }, "0", "Already saved", KeyboardType.Decimal) }
        }
        FormSection {
            item { FormToggle("Target date", hasDate, { hasDate = it }) }
            // The date row appears only while the toggle is on, and it passes now as minDate.
            // Because dueDate stays in state, turning the toggle off and on again brings back the
            // earlier date.
            if (hasDate) item { FormDateRow("By", dueDate, { dueDate = it }, minDate = DateUtil.now()) }
        }
    }
}

@Composable
private fun ContributeSheet(goal: Goal, onDismiss: () -> Unit) {
    val store = LocalStore.current
    val c = W.c
    val haptic = LocalHapticFeedback.current
    var amount by rememberSaveable { mutableStateOf("") }
    var withdraw by rememberSaveable { mutableStateOf(false) }
    // celebrate swaps the sheet's contents for a celebration view instead of closing the sheet.
    var celebrate by rememberSaveable { mutableStateOf(false) }

    // The text is parsed again on every recomposition. Input that does not parse gives null, which
    // disables the button.
    val entered = Fmt.parseDecimal(amount)

    // The title is blank while the celebration view is showing.
    FormSheet(
        title = if (celebrate) "" else goal.name,
        onDismiss = onDismiss,
    ) {
        // The content animates when celebrate changes. The new content scales in on a spring with
        // damping 0.7, which overshoots slightly, and fades in while the old content fades out.
        AnimatedContent(
            targetState = celebrate,
            transitionSpec = { (scaleIn(spring(dampingRatio = 0.7f)) + fadeIn()) togetherWith fadeOut() },
            label = "contribute",
        ) { done ->
            if (done) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(Icons.Rounded.Celebration, null, Modifier.size(64.dp), Brand.amber)
                    Text("You reached ${goal.name}!", color = c.text, style = WType.title2, textAlign = TextAlign.Center)
                    Text("That's real progress toward a calmer tomorrow.", color = c.secondary, style = WType.body, textAlign = TextAlign.Center)
                    Spacer(Modifier.size(4.dp))
                    PrimaryButton("Done", onClick = onDismiss)
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
                    // The segments map false to "Add money" and true to "Withdraw".
                    Segmented(listOf(false, true), withdraw, label = { if (it) "Withdraw" else "Add money" }) { withdraw = it }
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(goal.currency.name, color = c.secondary, style = WType.subStrong)
                        val amountStyle = WType.hero.copy(
                            color = c.text, fontSize = 44.sp, fontFamily = Rounded, textAlign = TextAlign.Center,
                        )
                        // The Box layers a faded "0" hint under the text field. Both use the same
                        // centred style, so the hint sits where typed digits will appear, and it
                        // is drawn only while the amount is empty.
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // placeholder shown under the empty field
                            if (amount.isEmpty()) {
                                Text("0", style = amountStyle.copy(color = c.secondary.copy(alpha = 0.5f)))
                            }
                            BasicTextField(
                                value = amount, onValueChange = { amount = it }, modifier = Modifier.fillMaxWidth(),
                                textStyle = amountStyle,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true, cursorBrush = SolidColor(Brand.emerald),
                            )
                        }
                        Text(
                            "Saved so far: " + Fmt.money(goal.saved, goal.currency) +
                                " of " + Fmt.money(goal.target, goal.currency),
                            color = c.secondary, style = WType.foot, textAlign = TextAlign.Center,
                        )
                    }
                    // The button is enabled only for an amount above zero, in either mode.
                    PrimaryButton(
                        if (withdraw) "Withdraw" else "Add to goal",
                        enabled = entered != null && entered > BigDecimal.ZERO,
                        color = if (withdraw) Brand.coral else Brand.emerald,
                    ) {
                        // This check repeats the enabled condition, and it also lets the compiler
                        // treat entered as non-null below.
                        if (entered == null || entered <= BigDecimal.ZERO) return@PrimaryButton
                        // wasReached is taken before contributing, so the celebration fires only
                        // when a goal moves from unreached to reached. At 900 of 1000, adding 150
                        // celebrates. A goal already at 1000 that gets 50 more only shows a toast.
                        val wasReached = goal.isReached
                        // A withdrawal is sent as a negated amount through the same contribute
                        // call.
                        store.contribute(goal.id, if (withdraw) entered.negate() else entered)
                        // The goal is read again from the store because the goal parameter still
                        // holds its state from before the contribution.
                        val now = store.goal(goal.id)
                        // Reaching the goal keeps the sheet open on the celebration, and its Done
                        // button dismisses it. Any other result shows a toast and closes the sheet
                        // at once.
                        if (!wasReached && now != null && now.isReached) {
                            haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                            celebrate = true
                        } else {
                            store.showToast(if (withdraw) "Withdrawal recorded" else "Added to ${goal.name}")
                            onDismiss()
                        }
                    }
                }
            }
        }
    }
}
