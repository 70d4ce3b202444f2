/*
 * Builds a complete household dataset in one call, and every date is derived from a single `now`,
 * so the data always sits around the current day. make creates the holdings first and then the
 * bills, two of which point back at loan holdings by id. The local settle helper rewinds chosen
 * bills and appends matching payments to a shared mutable list, and that list later becomes the
 * start of the ledger. For that reason all settling and history entries must be added before the
 * ledger is mapped. Goals, cash-flow items, documents, rates and the prior month's budgets are
 * fixed lists, and all of it is returned together as a Bundle.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.math.BigDecimal

/**
 * Demo dataset for a Kenyan household: holdings, bills with settled payments,
 * goals, cash-flow items, vault documents, FX rates, a ledger and budgets.
 */
object SampleData {

    /**
     * Carries every list make produces. transactions and budgets default to empty, so a Bundle can
     * be built without a ledger or budgets, while make always fills both.
     */
    data class Bundle(
        val bills: List<Bill>,
        val payments: List<Payment>,
        val holdings: List<Holding>,
        val goals: List<Goal>,
        val cashFlow: List<CashFlowItem>,
        val documents: List<VaultDocument>,
        val rates: List<ExchangeRate>,
        val transactions: List<Transaction> = emptyList(),
        val budgets: List<CategoryBudget> = emptyList()
    )

    /**
     * Every timestamp is computed from `now`, so passing a fixed value gives repeatable dates.
     * Only the default reads the clock.
     */
    fun make(now: Long = DateUtil.now()): Bundle {
        /**
         * All relative dates start from midnight of today. This keeps day offsets and the clamping
         * in onDay free of the time of day.
         */
        val today0 = DateUtil.startOfDay(now)
        /**
         * Gives the start of the day n days away from today. A negative n lands in the past, as
         * the water bill's day(-2) does.
         */
        fun day(n: Int) =
            DateUtil.addDays(today0, n.toLong())

        val KES = CurrencyCode.KES
        val USD = CurrencyCode.USD

        // Assets
        val home = Holding(
            kind = HoldingKind.HOUSE, name = "Karen family home", institution = "Title LR 2093/41",
            value = bd(32_000_000), currency = KES, owner = OwnerScope.JOINT,
            notes = "Valued by Knight Frank, March"
        )
        /**
         * The value is the whole property's value, and ownershipPercent records the 50% share. Any code
         * that wants the share has to apply ownershipPercent itself.
         */
        val apartment = Holding(
            kind = HoldingKind.PROPERTY, name = "Westlands apartment", institution = "Let to tenant",
            value = bd(8_400_000), currency = KES, ownershipPercent = 50.0, owner = OwnerScope.JOINT,
            notes = "Co-owned 50% with sister"
        )
        val plot = Holding(kind = HoldingKind.LAND, name = "Kitengela plot (1/4 acre)", value = bd(6_500_000), currency = KES)
        val vehicle = Holding(kind = HoldingKind.VEHICLE, name = "Toyota Prado 2019", value = bd(1_900_000), currency = KES)
        /**
         * Here value is already the value of the stake, per the notes, while ownershipPercent is also
         * set to 30.
         */
        val business = Holding(
            kind = HoldingKind.BUSINESS, name = "Duka Logistics Ltd", institution = "30% shareholding",
            value = bd(4_000_000), currency = KES, ownershipPercent = 30.0,
            notes = "Value of stake only. Company bank balances are not personal cash."
        )
        val equityAccount = Holding(kind = HoldingKind.CASH, name = "Equity current account", institution = "Equity Bank", value = bd(2_150_000), currency = KES)
        val mpesaWallet = Holding(kind = HoldingKind.CASH, name = "M-Pesa wallet", institution = "Safaricom", value = bd(85_000), currency = KES)
        /**
         * Held in USD, so totals in KES need the USD rate defined further down. At 129.20, this
         * 8,500 USD is KES 1,098,200.
         */
        val dollarSavings = Holding(kind = HoldingKind.CASH, name = "Dollar savings", institution = "NCBA", value = bd(8_500), currency = USD, owner = OwnerScope.JOINT)
        val childAccount = Holding(kind = HoldingKind.CASH, name = "Amani's junior account", institution = "KCB", value = bd(145_000), currency = KES, owner = OwnerScope.CHILD, childName = "Amani")
        val safaricomShares = Holding(kind = HoldingKind.SHARES, name = "Safaricom PLC", institution = "NSE · 92,500 shares", value = bd(1_850_000), currency = KES)
        val vanguardEtf = Holding(kind = HoldingKind.ETF, name = "Vanguard S&P 500 ETF", institution = "Interactive Brokers", value = bd(4_800), currency = USD)
        val bond = Holding(kind = HoldingKind.BOND, name = "Infrastructure bond IFB1/2023", institution = "CBK DhowCSD", value = bd(3_500_000), currency = KES, interestRate = 17.9)
        val sacco = Holding(kind = HoldingKind.SACCO, name = "Stima SACCO deposits", institution = "Stima SACCO", value = bd(1_450_000), currency = KES)
        val moneyMarket = Holding(kind = HoldingKind.MONEY_MARKET, name = "CIC Money Market Fund", institution = "CIC Asset Mgmt", value = bd(900_000), currency = KES, interestRate = 13.2)
        val pension = Holding(kind = HoldingKind.PENSION, name = "Retirement benefits scheme", institution = "Britam", value = bd(4_200_000), currency = KES)
        val kidsSavings = Holding(kind = HoldingKind.MONEY_MARKET, name = "Amani education fund", institution = "Sanlam MMF", value = bd(380_000), currency = KES, owner = OwnerScope.CHILD, childName = "Amani")

        // Liabilities (stored positive)
        val mortgage = Holding(
            kind = HoldingKind.MORTGAGE, name = "KCB home mortgage", institution = "KCB Bank",
            value = bd(11_600_000), currency = KES, interestRate = 13.5, owner = OwnerScope.JOINT,
            notes = "Outstanding principal. Monthly instalment tracked in Bills."
        )
        /**
         * This id is reused by the vehicle-financing bill through linkedHoldingID, linking the monthly
         * instalment to the outstanding balance.
         */
        val carLoan = Holding(kind = HoldingKind.VEHICLE_LOAN, name = "Prado asset finance", institution = "Stanbic Bank", value = bd(1_250_000), currency = KES, interestRate = 15.0)
        val creditCard = Holding(kind = HoldingKind.CREDIT_CARD, name = "Visa Platinum", institution = "Co-op Bank", value = bd(185_000), currency = KES, interestRate = 36.0)
        /**
         * Like the other liabilities, the balance is stored as a positive amount, and the kind
         * alone marks it as owed by the household.
         */
        val loanFromPeter = Holding(kind = HoldingKind.OWED_TO_OTHERS, name = "Loan from Peter", institution = "Brother", value = bd(120_000), currency = KES)

        // Receivables (positive — money owed **to** you)
        val owedMwangi = Holding(kind = HoldingKind.RECEIVABLE, name = "James Mwangi", institution = "Car repair advance", value = bd(300_000), currency = KES, dueDate = day(45))
        /**
         * Receivables carry a dueDate relative to today: this one falls due in 20 days, the
         * other in 45.
         */
        val owedOtieno = Holding(kind = HoldingKind.RECEIVABLE, name = "Achieng Otieno", institution = "Business loan", value = bd(150_000), currency = KES, dueDate = day(20))

        /**
         * Ordered as assets, then liabilities, then receivables. Every holding built above appears
         * exactly once.
         */
        val holdings = listOf(
            home, apartment, plot, vehicle, business,
            equityAccount, mpesaWallet, dollarSavings, childAccount,
            safaricomShares, vanguardEtf, bond, sacco, moneyMarket, pension, kidsSavings,
            mortgage, carLoan, creditCard, loanFromPeter,
            owedMwangi, owedOtieno
        )

        // Bills
        val internet = Bill(
            name = "Safaricom Home Fiber", provider = "Safaricom", category = BillCategory.INTERNET,
            amount = bd(4_999), currency = KES, recurrence = Recurrence.monthly,
            anchorDate = day(1), paymentMethod = "M-Pesa"
        )
        /**
         * Monthly bills anchored in the next few days are the ones settle later rewinds, so they
         * show a paid history plus an upcoming due date.
         */
        val rent = Bill(
            name = "Rent", provider = "Kileleshwa Court", category = BillCategory.HOUSE_RENT,
            amount = bd(85_000), currency = KES, recurrence = Recurrence.monthly,
            anchorDate = day(2), paymentMethod = "Bank transfer",
            notes = "Paid to landlord's Equity account"
        )
        val motorInsurance = Bill(
            name = "Jubilee Car Insurance", provider = "Jubilee Insurance", category = BillCategory.VEHICLE_INSURANCE,
            amount = bd(12_400), currency = KES, recurrence = Recurrence.yearly,
            anchorDate = day(5), reminderOffsets = listOf(30, 14, 7, 1, 0), paymentMethod = "M-Pesa",
            notes = "Comprehensive cover, Toyota Prado KDJ 412X"
        )
        /**
         * The amount is passed as text because it is the only bill with cents. It is billed in
         * USD, not KES.
         */
        val netflix = Bill(
            name = "Netflix", provider = "Netflix", category = BillCategory.STREAMING,
            amount = bd("15.49"), currency = USD, recurrence = Recurrence.monthly,
            anchorDate = day(6), reminderOffsets = listOf(1), paymentMethod = "Visa •• 4821"
        )
        /**
         * linkedHoldingID ties this instalment to the mortgage liability above, whose notes say the
         * instalment is tracked in Bills.
         */
        val mortgageBill = Bill(
            name = "KCB Mortgage", provider = "KCB Bank", category = BillCategory.MORTGAGE,
            amount = bd(142_000), currency = KES, recurrence = Recurrence.monthly,
            anchorDate = day(7), paymentMethod = "Standing order", linkedHoldingID = mortgage.id
        )
        /**
         * Anchored two days in the past. isVariable marks it as a bill whose charge changes,
         * which is why settle later gets explicit per-cycle amounts for it.
         */
        val water = Bill(
            name = "Water bill", provider = "Nairobi Water", category = BillCategory.WATER,
            amount = bd(2_150), currency = KES, recurrence = Recurrence.monthly,
            anchorDate = day(-2),
            paymentMethod = "M-Pesa Paybill 444400",
            isVariable = true
        )
        val spotify = Bill(
            name = "Spotify Family", provider = "Spotify", category = BillCategory.STREAMING,
            amount = bd(1_199), currency = KES, recurrence = Recurrence.monthly,
            anchorDate = day(2), reminderOffsets = listOf(1), paymentMethod = "M-Pesa"
        )
        /**
         * Also marked isVariable, like water, hosting and the card payment. Its anchor is 13
         * days out and it has no settled history.
         */
        val kplc = Bill(
            name = "KPLC Electricity", provider = "Kenya Power", category = BillCategory.ELECTRICITY,
            amount = bd(6_800), currency = KES, recurrence = Recurrence.monthly,
            anchorDate = day(13),
            paymentMethod = "M-Pesa Paybill 888880",
            isVariable = true
        )
        val gym = Bill(
            name = "Ignite Fitness", provider = "Ignite Fitness Westlands", category = BillCategory.GYM,
            amount = bd(8_500), currency = KES, recurrence = Recurrence.monthly,
            anchorDate = day(9), paymentMethod = "Visa •• 4821"
        )
        val safaricomMobile = Bill(
            name = "Postpaid mobile & data", provider = "Safaricom", category = BillCategory.MOBILE_DATA,
            amount = bd(2_500), currency = KES, recurrence = Recurrence.monthly,
            anchorDate = day(11), paymentMethod = "M-Pesa"
        )
        val aws = Bill(
            name = "AWS hosting", provider = "Amazon Web Services", category = BillCategory.HOSTING,
            amount = bd(42), currency = USD, recurrence = Recurrence.monthly,
            anchorDate = day(17), paymentMethod = "Visa •• 4821",
            isVariable = true
        )
        val carFinance = Bill(
            name = "Prado asset finance", provider = "Stanbic Bank", category = BillCategory.VEHICLE_FINANCING,
            amount = bd(48_500), currency = KES, recurrence = Recurrence.monthly,
            anchorDate = day(19), paymentMethod = "Standing order", linkedHoldingID = carLoan.id
        )
        /**
         * Yearly bill with reminders 30, 14, 7 and 1 days ahead. Its anchor sits 40 days out,
         * beyond the monthly cycles.
         */
        val homeInsurance = Bill(
            name = "Britam Home Insurance", provider = "Britam", category = BillCategory.HOME_INSURANCE,
            amount = bd(28_000), currency = KES, recurrence = Recurrence.yearly,
            anchorDate = day(40), reminderOffsets = listOf(30, 14, 7, 1), paymentMethod = "Bank transfer"
        )
        val propertyRates = Bill(
            name = "Kitengela land rates", provider = "Kajiado County", category = BillCategory.PROPERTY_RATES,
            amount = bd(12_000), currency = KES, recurrence = Recurrence.yearly,
            anchorDate = day(55), reminderOffsets = listOf(30, 7), paymentMethod = "eCitizen"
        )
        /**
         * Quarterly recurrence, the only one in the set. The five reminder offsets give the
         * largest bill the most warnings.
         */
        val school = Bill(
            name = "School fees · Amani", provider = "Brookhouse School", category = BillCategory.SCHOOL_FEES,
            amount = bd(285_000), currency = KES, recurrence = Recurrence.quarterly,
            anchorDate = day(62), reminderOffsets = listOf(30, 14, 7, 3, 1), paymentMethod = "Bank transfer"
        )
        val domain = Bill(
            name = "kamau.co.ke domain", provider = "Truehost", category = BillCategory.DOMAIN,
            amount = bd(18), currency = USD, recurrence = Recurrence.yearly,
            anchorDate = day(75), reminderOffsets = listOf(14, 3), paymentMethod = "Visa •• 4821"
        )
        val cardBill = Bill(
            name = "Co-op Visa payment", provider = "Co-op Bank", category = BillCategory.CREDIT_CARD,
            amount = bd(25_000), currency = KES, recurrence = Recurrence.monthly,
            anchorDate = day(15), isVariable = true, paymentMethod = "Bank transfer"
        )
        /**
         * Semiannual recurrence with the furthest anchor, 88 days out.
         */
        val health = Bill(
            name = "AAR family health cover", provider = "AAR Insurance", category = BillCategory.HEALTH_INSURANCE,
            amount = bd(96_000), currency = KES, recurrence = Recurrence.semiannual,
            anchorDate = day(88), reminderOffsets = listOf(30, 14, 7),
            paymentMethod = "Bank transfer", notes = "Inpatient KES 3M, outpatient KES 150K"
        )

        val payments = mutableListOf<Payment>()

        // Moves the bill back by `count` months and records a payment for each of those cycles.
        fun settle(bill: Bill, count: Int, amounts: List<BigDecimal>? = null): Bill {
            // Moves the anchor back count months and records count cycles as paid. Example:
            // settle(internet, 3) turns day(1) into day(1) minus three months with cycleIndex 3.
            val shifted = bill.copy(
                anchorDate = DateUtil.addMonths(bill.anchorDate, -count.toLong()),
                cycleIndex = count
            )
            // Cycle i runs from 0 to count-1, starting at the rewound anchor.
            // RecurrenceEngine.dueDate decides each cycle's date from the bill's recurrence.
            for (i in 0 until count) {
                // Uses the shifted anchor, not the original, so the recorded cycles come before
                // the bill's next unpaid one.
                val due = RecurrenceEngine.dueDate(shifted.anchorDate, shifted.recurrence, i)
                // When amounts is given it must hold at least count entries, because get(i) is
                // indexed directly. Index i pairs with cycle i.
                val amount = amounts?.get(i) ?: shifted.amount
                // Each payment's cycleDueDate is one day before the cycle date and its paidOn is the
                // cycle date itself, so every entry reads as settled.
                payments += Payment(
                    billID = shifted.id, billName = shifted.name, category = shifted.category,
                    amount = amount, currency = shifted.currency,
                    cycleDueDate = DateUtil.addDays(due, -1),
                    paidOn = due, // settled on its due date — no reading of "today"
                    isPartial = false, method = shifted.paymentMethod
                )
            }
            // Callers must put this returned copy, not the original, into the bills list so that
            // the anchor and cycleIndex match the recorded payments.
            return shifted
        }

        /**
         * Each of these calls appends to payments, so their order sets the order of the first
         * ledger entries.
         */
        val internetSettled = settle(internet, 3)
        val rentSettled = settle(rent, 3)
        val mortgageSettled = settle(mortgageBill, 3)
        /**
         * Water gets two cycles at 1,870 and then 2,340, not the nominal 2,150, to show a variable
         * bill's history.
         */
        val waterSettled = settle(water, 2, listOf(bd(1_870), bd(2_340)))
        /**
         * Adds payments for one, two and three years back, at 11,800, 11,200 and 10,500. For n = 0
         * the cycle date is the anchor minus one year, the due date two days earlier, and the
         * payment is made on the cycle date.
         */
        listOf(11_800, 11_200, 10_500).forEachIndexed { n, amount ->
            val anchorYear = DateUtil.addYears(motorInsurance.anchorDate, -(n + 1).toLong())
            payments += Payment(
                billID = motorInsurance.id, billName = motorInsurance.name, category = motorInsurance.category,
                amount = bd(amount), currency = KES,
                cycleDueDate = DateUtil.addDays(anchorYear, -2),
                paidOn = anchorYear, isPartial = false, method = "M-Pesa"
            )
        }

        /**
         * Uses the settled copies for the four rewound bills and the original objects for the
         * rest.
         */
        val bills = listOf(
            internetSettled, rentSettled, motorInsurance, netflix, mortgageSettled, waterSettled,
            spotify, kplc, gym, safaricomMobile, aws, carFinance, homeInsurance, propertyRates,
            school, domain, cardBill, health
        )

        // Goals
        val goals = listOf(
            Goal(name = "Emergency fund", kind = GoalKind.EMERGENCY, target = bd(1_200_000), saved = bd(780_000), currency = KES, targetDate = DateUtil.addMonths(today0, 8)),
            Goal(name = "Amani's university", kind = GoalKind.EDUCATION, target = bd(3_000_000), saved = bd(1_150_000), currency = KES, targetDate = DateUtil.addYears(today0, 6)),
            Goal(name = "Retire at 55", kind = GoalKind.RETIREMENT, target = bd(50_000_000), saved = bd(8_600_000), currency = KES, targetDate = DateUtil.addYears(today0, 17)),
            Goal(name = "Net worth KES 60M", kind = GoalKind.MILESTONE, target = bd(60_000_000), saved = bd(50_000_000), currency = KES, targetDate = DateUtil.addYears(today0, 2)),
            Goal(name = "Zanzibar family holiday", kind = GoalKind.SAVINGS, target = bd(250_000), saved = bd(90_000), currency = KES, targetDate = DateUtil.addMonths(today0, 5))
        )

        // Forecast items
        val freq = CashFlowFrequency.MONTHLY
        /**
         * Every item is monthly except the dividends, which are yearly. Income and spending sit in
         * the same list and are told apart only by category.
         */
        val cashFlow = listOf(
            CashFlowItem(name = "Salary · Kamau & Co. Advocates", category = CashFlowCategory.SALARY, amount = bd(650_000), currency = KES, frequency = freq),
            CashFlowItem(name = "Westlands apartment rent (50%)", category = CashFlowCategory.RENTAL, amount = bd(27_500), currency = KES, frequency = freq),
            CashFlowItem(name = "Safaricom dividends", category = CashFlowCategory.DIVIDENDS, amount = bd(120_000), currency = KES, frequency = CashFlowFrequency.YEARLY),
            CashFlowItem(name = "Duka Logistics distributions", category = CashFlowCategory.BUSINESS, amount = bd(80_000), currency = KES, frequency = freq),
            CashFlowItem(name = "Groceries & household", category = CashFlowCategory.GROCERIES, amount = bd(55_000), currency = KES, frequency = freq),
            CashFlowItem(name = "Fuel & transport", category = CashFlowCategory.TRANSPORT, amount = bd(22_000), currency = KES, frequency = freq),
            CashFlowItem(name = "House help & gardener", category = CashFlowCategory.HOUSEHOLD, amount = bd(35_000), currency = KES, frequency = freq),
            CashFlowItem(name = "Support for parents", category = CashFlowCategory.GIVING, amount = bd(20_000), currency = KES, frequency = freq),
            CashFlowItem(name = "Eating out", category = CashFlowCategory.DINING, amount = bd(15_000), currency = KES, frequency = freq)
        )

        // Vault documents (metadata only)
        val documents = listOf(
            VaultDocument(
                title = "Jubilee motor policy 2025", category = DocumentCategory.INSURANCE,
                originalFileName = "Policy.pdf", storedFileName = "", sizeBytes = 1_258_291, linkedBillID = motorInsurance.id
            ),
            VaultDocument(
                title = "Karen home title deed", category = DocumentCategory.TITLE_DEED,
                originalFileName = "Title-LR2093.pdf", storedFileName = "", sizeBytes = 3_401_220
            ),
            VaultDocument(
                title = "KCB mortgage agreement", category = DocumentCategory.CONTRACT,
                originalFileName = "KCB-Mortgage.pdf", storedFileName = "", sizeBytes = 2_118_400, linkedBillID = mortgageSettled.id
            )
        )

        // FX rates — KES 129.20/USD.
        val rateStamp = DateUtil.atHour(today0, 8, 30)
        /**
         * Each rate is given in KES per one unit of the foreign currency, and all three share the
         * 08:30 stamp from today.
         */
        val rates = listOf(
            ExchangeRate(CurrencyCode.USD, bd("129.20"), updatedAt = rateStamp),
            ExchangeRate(CurrencyCode.GBP, bd("171.85"), updatedAt = rateStamp),
            ExchangeRate(CurrencyCode.EUR, bd("150.10"), updatedAt = rateStamp)
        )

        // ─── Ledger (running cash account) ─────────────────────────────────
        // The bill payments settled above plus two months of household income and spend.
        // Day `d` of the month `n` months back, clamped to today in the current month.
        fun onDay(monthStart: Long, n: Int, d: Int): Long {
            // Steps back n months from the first day of the current month, then forward d-1 days
            // to reach day d.
            val date = DateUtil.addMonths(monthStart, -n.toLong())
            val candidate = DateUtil.addDays(date, (d - 1).toLong())
            // Only the current month is clamped. Example: if today is the 2nd, onDay(monthStart,
            // 0, 3) would give the 3rd, which is after today, so it returns today. With n = 1 the
            // 3rd of last month is kept.
            return if (n == 0 && candidate > today0) today0 else candidate
        }
        /**
         * Midnight on the first day of the current month. It serves as the base for onDay and for
         * the prior month's budget key.
         */
        val monthStart = DateUtil.startOfDay(now).let(DateUtil::monthStart)
        fun spend(
            merchant: String, category: String, amount: Int, n: Int, d: Int,
            pay: String = "M-Pesa", ledgerCurrency: CurrencyCode = KES
        ) = Transaction(
            kind = TxnKind.EXPENSE, title = merchant,
            date = onDay(monthStart, n, d),
            amount = bd(amount),
            currency = ledgerCurrency, categoryID = category, method = pay
        )
        /**
         * Starts with one expense per recorded payment, built by LedgerOps.expenseFor, and then
         * adds two months of income and day-to-day spending.
         */
        val ledger = payments.map { LedgerOps.expenseFor(it) } + buildList {
            // n = 0 is the current month and n = 1 the previous one. Each month gets a salary on
            // day 1 and the same set of merchants.
            for (n in 0..1) {
                add(
                    Transaction(
                        kind = TxnKind.INCOME,
                        title = "Salary · Kamau & Co. Advocates",
                        date = onDay(monthStart, n, 1),
                        amount = bd(650_000),
                        currency = KES,
                        categoryID = "salary", method = "Bank transfer"
                    )
                )
                // The n == 0 branches give the current month different amounts from the previous
                // one, so month-over-month comparisons show change.
                add(spend("Naivas Westlands", "groceries", if (n == 0) 18_640 else 21_300, n, 2))
                add(spend("Carrefour Junction", "groceries", if (n == 0) 24_980 else 19_450, n, 3, pay = "Visa •• 4821"))
                add(spend("Shell Lavington fuel", "transport", 9_800, n, 2, pay = "Visa •• 4821"))
                add(spend("Uber rides", "transport", if (n == 0) 6_450 else 4_200, n, 3))
                add(spend("Mama Rocks, Westlands", "dining", if (n == 0) 7_600 else 5_900, n, 2))
                add(spend("House help salary", "household", 25_000, n, 1))
                // Counting only the entries from this loop, last month's groceries total 21,300 +
                // 19,450 = 40,750 against a 45,000 budget, and transport totals 9,800 + 4,200 =
                // 14,000 against 18,000.
                add(spend("Support for parents", "giving", 20_000, n, 1))
            }
            // Added once, after the loop, as a current-month expense on day 2 in AED instead of
            // KES.
            add(spend("Duty free, DXB", "personal", 240, 0, 2, pay = "Visa •• 4821", ledgerCurrency = CurrencyCode.AED))
        }

        // Budgets for last month, keyed by BudgetMath.
        val priorMonthKey = BudgetMath.key(BudgetMath.monthOf(DateUtil.addMonths(monthStart, -1)))
        /**
         * Every budget carries the same month key for the month before the current one. Its
         * category strings must match the ledger's category text for spending to count against it.
         */
        val budgets = listOf(
            CategoryBudget("groceries", bd(45_000), true, priorMonthKey),
            CategoryBudget("transport", bd(18_000), startMonth = priorMonthKey),
            CategoryBudget("dining", bd(8_000), startMonth = priorMonthKey),
            CategoryBudget("utilities", bd(20_000), startMonth = priorMonthKey),
            CategoryBudget("household", bd(35_000), startMonth = priorMonthKey)
        )

        /**
         * Arguments are positional and must follow the Bundle constructor order, ending with
         * ledger as transactions and budgets last.
         */
        return Bundle(bills, payments, holdings, goals, cashFlow, documents, rates, ledger, budgets)
    }
}
