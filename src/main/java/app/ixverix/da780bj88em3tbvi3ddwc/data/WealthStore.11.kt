/*
 * Part of an AndroidViewModel that turns the stored financial data into four outputs: an export
 * file written through the content resolver, a health score, a list of insight cards, and the
 * first settings saved at onboarding. The score and the insights both read from summary(),
 * cashFlowSummary(now) and overdueBills(now), so passing the same now to both keeps them
 * consistent. Export and onboarding change state through commit and replaceData, and export
 * reports its result with a toast.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import java.math.BigDecimal
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WealthStore(application: Application) : AndroidViewModel(application) {

    // MARK: - Reporting

    /**
     * Write an export file on an IO thread and record an entry on success.
     * Returns true when the file was written.
     */
    suspend fun writeExport(uri: Uri, req: ExportRequest): Boolean {
        // The data is read before the thread switch, so the package built on the IO dispatcher
        // reflects the state at the moment of the call.
        val data = this.data
        val now = DateUtil.now()
        val context = getApplication<Application>()
        // Anything thrown while building or writing the package turns into false instead of
        // propagating, so the caller always gets a Boolean.
        val ok = try {
            withContext(Dispatchers.IO) {
                val pkg = DataExporter.buildPackage(data, req, now)
                // openOutputStream can return null, which yields false. use closes the stream
                // after the write.
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    DataExporter.write(pkg, stream, req.format)
                    true
                } ?: false
            }
        } catch (t: Throwable) {
            false
        }
        if (ok) {
            // Types are sorted by label, so the same selection always produces the same detail
            // text whatever order the user picked them in.
            commit(
                this.data,
                "Data exported",
                "${req.format.label} · ${req.types.sortedBy { it.label }.joinToString(", ") { it.label }}"
            )
            showToast("Export saved.", ToastKind.SUCCESS)
        } else {
            showToast("The export couldn't be written. Try another location.", ToastKind.WARNING)
        }
        return ok
    }

    // MARK: - Health score

    fun healthScore(now: Long = DateUtil.now()): Int {
        val summary = summary()
        val cashFlow = cashFlowSummary(now)

        // Liquidity: months of spending covered, capped at 6.
        var score = 0.0
        // Months of cover is liquid divided by monthly outflow. With no outflow it counts as a
        // full 6. Example: liquid 9000 and outflow 3000 give 3 months, so 35 × 0.5 = 17.5 points.
        val months = if (cashFlow.outflow.toDouble() > 0) summary.liquid.toDouble() / cashFlow.outflow.toDouble() else 6.0
        score += 35 * min(months / 6.0, 1.0)

        // Debt ratio: 0% -> full, >=60% -> none.
        val debtRatio = if (summary.totalAssets.toDouble() > 0) {
            // When there are no assets, any liability gives a ratio of 1.0, and no liabilities
            // gives 0.0.
            summary.liabilities.toDouble() / summary.totalAssets.toDouble()
        } else if (summary.liabilities.signum() > 0) 1.0 else 0.0
        // Example: liabilities 30 against assets 100 give a ratio of 0.3, so 30 × (1 − 0.5) = 15
        // points. Ratios of 0.6 and above score 0. Each overdue bill then removes 5 of the next 15
        // points, with a floor of 0.
        score += 30 * (1 - min(debtRatio / 0.6, 1.0))

        // Obligations paid: fewer overdue bills is better.
        score += max(0, 15 - overdueBills(now).size * 5)

        // Goal progress.
        val goalAverage = if (goals.isEmpty()) 0.5 else goals.sumOf { it.progress } / goals.size
        // With no goals, goalAverage is a neutral 0.5, which adds 5 points.
        score += 10 * goalAverage

        // Savings rate: positive surplus is good.
        val savingsRate = if (cashFlow.income.toDouble() > 0) cashFlow.surplus.toDouble() / cashFlow.income.toDouble() else 0.0
        // A savings rate of 20% or more earns all 10 points, and a negative rate earns 0. Example:
        // a surplus of 500 on income of 5000 gives 0.1, so 5 points.
        score += 10 * min(max(savingsRate / 0.2, 0.0), 1.0)

        // The weights add up to 100, and the sum is rounded to the nearest whole number.
        return Math.round(score).toInt()
    }

    // MARK: - Insights

    fun insights(now: Long = DateUtil.now()): List<Insight> {
        val list = mutableListOf<Insight>()
        val s = summary()
        val cf = cashFlowSummary(now)
        val overdue = overdueBills(now)
        // Only the amount, the first element of the pair, is used here.
        val upcoming = upcomingTotal(30, now).first

        if (overdue.isNotEmpty()) {
            // Remaining amounts are totalled in the base currency. t.missing counts bills that
            // couldn't be converted and are left out of the figure.
            val t = total(overdue.map { it.remainingThisCycle to it.currency })
            val note = if (t.missing > 0) " (plus ${t.missing} without an exchange rate)" else ""
            list.add(
                Insight(
                    "${overdue.size} overdue ${if (overdue.size == 1) "bill" else "bills"}",
                    "${Fmt.money(t.total, base)}$note is past due. Paying it now avoids late fees and keeps your health score up.",
                    InsightIcon.WARNING,
                    InsightLevel.RISK
                )
            )
        }

        if (upcoming.signum() > 0) {
            // Zero or negative liquid funds give a cover of 0, which is RISK. A cover of 2× or
            // more is GOOD and 1× is WATCH.
            val covered = if (s.liquid.signum() > 0) s.liquid.divSafe(upcoming).toDouble() else 0.0
            val level = if (covered >= 2) InsightLevel.GOOD else if (covered >= 1) InsightLevel.WATCH else InsightLevel.RISK
            list.add(
                Insight(
                    "Next 30 days: ${Fmt.money(upcoming, base, true)}",
                    if (covered >= 1) "Your cash and money market balances cover upcoming obligations ${Fmt.oneDecimal(covered)}×."
                    else "Upcoming obligations exceed your liquid cash. Consider moving funds before due dates.",
                    InsightIcon.CALENDAR,
                    level
                )
            )
        }

        if (cf.outflow.signum() > 0) {
            val months = s.liquid.divSafe(cf.outflow).toDouble()
            // The target is six times monthly outflow, the same six months the health score uses.
            val target = cf.outflow * bd(6)
            list.add(
                Insight(
                    "${Fmt.oneDecimal(months)} months of liquidity",
                    if (months >= 6) "You could cover more than six months of spending from liquid funds."
                    else "Aim for 6 months of spending (${Fmt.money(target, base, true)}) in accessible savings.",
                    InsightIcon.DROP,
                    if (months >= 6) InsightLevel.GOOD else if (months >= 3) InsightLevel.WATCH else InsightLevel.RISK
                )
            )
        }

        if (s.totalAssets.signum() > 0) {
            // Thresholds: below 0.3 is GOOD, below 0.5 is WATCH, and anything higher is RISK.
            val ratio = s.liabilities.divSafe(s.totalAssets).toDouble()
            list.add(
                Insight(
                    "Debt is ${Fmt.percent(ratio)} of assets",
                    if (ratio < 0.3) "A healthy level of borrowing relative to what you own."
                    else "Debt is high relative to assets. Prioritise high-interest balances first.",
                    InsightIcon.BANK,
                    if (ratio < 0.3) InsightLevel.GOOD else if (ratio < 0.5) InsightLevel.WATCH else InsightLevel.RISK
                )
            )

            // Concentration: largest single asset class above 60%.
            s.allocation.maxByOrNull { it.value }?.let { top ->
                val share = top.value.divSafe(s.totalAssets).toDouble()
                // The concentration card appears only when the largest allocation class is more
                // than 60% of total assets.
                if (share > 0.6) {
                    list.add(
                        Insight(
                            "${Fmt.percent(share)} in ${top.key.label.lowercase()}",
                            "Your wealth is concentrated and may be hard to access quickly. Diversifying can reduce risk.",
                            InsightIcon.PIE,
                            InsightLevel.WATCH
                        )
                    )
                }
            }
        }

        if (cf.income.signum() > 0) {
            // The rate can be negative, which switches the title and text to a shortfall. A rate
            // of 0.2 or more is GOOD.
            val rate = cf.surplus.divSafe(cf.income).toDouble()
            list.add(
                Insight(
                    if (rate >= 0) "Saving ${Fmt.percent(rate)} of income" else "Spending exceeds income",
                    if (rate >= 0) "After bills and expenses you keep ${Fmt.money(cf.surplus, base, true)} a month."
                              else "You are short by ${Fmt.money(cf.surplus.negate(), base, true)} a month.",
                    InsightIcon.TREND_UP,
                    if (rate >= 0.2) InsightLevel.GOOD else if (rate >= 0) InsightLevel.WATCH else InsightLevel.RISK
                )
            )
        }

        // The currency list includes liabilities, but the exposure sum below counts only
        // non-liability holdings. Holdings without a rate add zero.
        val foreignCurrencies = data.holdings.filter { it.currency != base }.map { it.currency }.toSet()
        if (foreignCurrencies.isNotEmpty()) {
            var fx = BigDecimal.ZERO
            for (h in data.holdings.filter { it.currency != base && it.group != HoldingGroup.LIABILITY }) {
                fx += convert(h.ownedValue, h.currency, base) ?: BigDecimal.ZERO
            }
            if (s.totalAssets.signum() > 0) {
                val share = fx.divSafe(s.totalAssets).toDouble()
                list.add(
                    Insight(
                        "${Fmt.percent(share)} held in foreign currency",
                        "Exposure to ${foreignCurrencies.map { it.name }.sorted().joinToString(", ")}. Values use your saved exchange rates.",
                        InsightIcon.CURRENCY,
                        InsightLevel.GOOD
                    )
                )
            }
        }

        // Distinct currencies of unconverted items are sorted, so each code is named once.
        if (s.unconverted.isNotEmpty()) {
            list.add(
                Insight(
                    "${s.unconverted.size} ${if (s.unconverted.size == 1) "item" else "items"} not counted",
                    "Add an exchange rate for ${s.unconverted.map { it.currency.name }.toSet().sorted().joinToString(", ")} to include them in your net worth.",
                    InsightIcon.QUESTION,
                    InsightLevel.WATCH
                )
            )
        }
        // Cards appear in the order the checks run, so overdue bills always come first when
        // present.
        return list
    }

    // MARK: - Onboarding

    fun completeOnboarding(name: String, currency: CurrencyCode, withSample: Boolean) {
        // The settings are saved before sample data or the commit entry, so either one runs with
        // the new base currency. An existing time zone is kept, and the default applies only when
        // none is set.
        replaceData(
            data.copy(
                settings = data.settings.copy(
                    displayName = name, baseCurrency = currency, onboardingDone = true,
                    timeZone = data.settings.timeZone ?: "Africa/Nairobi"
                )
            )
        )
        // When sample data is requested, loadSampleData runs in place of the "Account created"
        // entry.
        if (withSample) loadSampleData()
        else commit(data, "Account created", "Started with an empty dashboard")
    }
}
