/*
 * Lists every kind of holding with its display label and group. Two derived properties classify
 * each kind: the allocation bucket it counts toward, and whether it is liquid. The companion's
 * kinds() helper filters all entries down to one group. Because every property is computed from
 * the constant itself, adding a kind means choosing its group and deciding whether the defaults
 * fit.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** A kind of asset, investment, liability or receivable. */
enum class HoldingKind(val label: String, val group: HoldingGroup) {
    HOUSE("Home", HoldingGroup.ASSET),
    PROPERTY("Rental property", HoldingGroup.ASSET),
    LAND("Land", HoldingGroup.ASSET),
    VEHICLE("Vehicle", HoldingGroup.ASSET),
    VALUABLES("Valuables", HoldingGroup.ASSET),
    BUSINESS("Business interest", HoldingGroup.ASSET),
    CASH("Cash & bank account", HoldingGroup.ASSET),
    SHARES("Shares", HoldingGroup.INVESTMENT),
    ETF("ETF", HoldingGroup.INVESTMENT),
    BOND("Bonds & T-bills", HoldingGroup.INVESTMENT),
    SACCO("SACCO", HoldingGroup.INVESTMENT),
    MONEY_MARKET("Money market fund", HoldingGroup.INVESTMENT),
    PENSION("Pension", HoldingGroup.INVESTMENT),
    OTHER_INVESTMENT("Other investment", HoldingGroup.INVESTMENT),
    MORTGAGE("Mortgage", HoldingGroup.LIABILITY),
    PERSONAL_LOAN("Personal loan", HoldingGroup.LIABILITY),
    VEHICLE_LOAN("Vehicle loan", HoldingGroup.LIABILITY),
    CREDIT_CARD("Credit card", HoldingGroup.LIABILITY),
    OWED_TO_OTHERS("Money I owe someone", HoldingGroup.LIABILITY),
    OTHER_DEBT("Other debt", HoldingGroup.LIABILITY),
    RECEIVABLE("Money owed to me", HoldingGroup.RECEIVABLE);

    /** Which allocation bucket this kind contributes to. */
    val allocation: AllocationBucket
        get() = when (this) {
            // Kinds listed here map to named buckets. Valuables and business interests share the
            // BUSINESS bucket.
            HOUSE, PROPERTY, LAND -> AllocationBucket.PROPERTY
            VEHICLE -> AllocationBucket.VEHICLES
            CASH -> AllocationBucket.CASH
            // Every kind not listed falls into INVESTMENTS through else. That includes all
            // liability kinds and RECEIVABLE, so any new kind lands there unless added above.
            VALUABLES, BUSINESS -> AllocationBucket.BUSINESS
            else -> AllocationBucket.INVESTMENTS
        }

    /** Cash and money market funds are treated as liquid. */
    val isLiquid: Boolean
        get() = when (this) {
            // Only these two kinds count as liquid. Other investments such as SHARES or BOND
            // return false.
            CASH, MONEY_MARKET -> true
            else -> false
        }

    companion object {
        /**
         * Keeps declaration order, so kinds(INVESTMENT) yields SHARES first and OTHER_INVESTMENT
         * last; every group currently has at least one kind, so the list is never empty.
         */
        fun kinds(group: HoldingGroup): List<HoldingKind> =
            entries.filter { it.group == group }
    }
}
