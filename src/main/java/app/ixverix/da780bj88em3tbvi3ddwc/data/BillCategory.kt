/*
 * Fixed set of bill kinds, each pairing a display label with the BillGroup it rolls up under.
 * Grouping comes from that field, not from declaration order, so MAINTENANCE counts as housing
 * though it is declared near the end.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class BillCategory(val label: String, val group: BillGroup) {
    HOUSE_RENT("House rent", BillGroup.HOUSING),
    OFFICE_RENT("Office rent", BillGroup.HOUSING),
    INTERNET("Internet", BillGroup.UTILITIES),
    MOBILE_DATA("Mobile & data", BillGroup.UTILITIES),
    ELECTRICITY("Electricity", BillGroup.UTILITIES),
    WATER("Water", BillGroup.UTILITIES),
    /**
     * This category is distinct from BillGroup.UTILITIES despite the shared name; it is only one
     * member of that group.
     */
    UTILITIES("Other utilities", BillGroup.UTILITIES),
    VEHICLE_INSURANCE("Vehicle insurance", BillGroup.INSURANCE),
    HOME_INSURANCE("Home insurance", BillGroup.INSURANCE),
    HEALTH_INSURANCE("Health insurance", BillGroup.INSURANCE),
    LIFE_INSURANCE("Life insurance", BillGroup.INSURANCE),
    MORTGAGE("Mortgage instalment", BillGroup.LOANS),
    PERSONAL_LOAN("Loan instalment", BillGroup.LOANS),
    VEHICLE_FINANCING("Vehicle financing", BillGroup.LOANS),
    CREDIT_CARD("Credit card", BillGroup.LOANS),
    STREAMING("Streaming & entertainment", BillGroup.SUBSCRIPTIONS),
    SOFTWARE("Software", BillGroup.SUBSCRIPTIONS),
    HOSTING("Hosting", BillGroup.SUBSCRIPTIONS),
    DOMAIN("Domain renewal", BillGroup.SUBSCRIPTIONS),
    SCHOOL_FEES("School fees", BillGroup.EDUCATION),
    GYM("Gym membership", BillGroup.LIFESTYLE),
    CLUB("Club membership", BillGroup.LIFESTYLE),
    TAXES("Taxes", BillGroup.TAXES),
    PROPERTY_RATES("Property rates", BillGroup.TAXES),
    MAINTENANCE("Maintenance", BillGroup.HOUSING),
    OTHER("Other", BillGroup.OTHER);

    /**
     * True only for the four LOANS members: MORTGAGE, PERSONAL_LOAN, VEHICLE_FINANCING and
     * CREDIT_CARD. Moving a category into LOANS makes it a debt instalment too.
     */
    val isDebtInstalment: Boolean get() = group == BillGroup.LOANS
}
