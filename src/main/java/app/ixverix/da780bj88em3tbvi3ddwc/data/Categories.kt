/*
 * Holds the fixed expense and income category lists and answers lookups over them together with a
 * household's custom list, which callers pass in on every call rather than the object storing it.
 * Each lookup goes through all(), so built-ins are searched first and win any id clash. customID
 * checks against that same combined set when it makes a new id.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/** Built-in household categories, plus helpers over built-in + custom sets. */
object Categories {
    val expense: List<BudgetCategory> = listOf(
        "housing" to "Housing",
        "utilities" to "Utilities",
        "insurance" to "Insurance",
        "loans" to "Loans & credit",
        "subscriptions" to "Subscriptions",
        "education" to "Education",
        "lifestyle" to "Lifestyle",
        "taxes" to "Taxes & rates",
        "groceries" to "Groceries",
        "transport" to "Transport & fuel",
        "household" to "Household & staff",
        "dining" to "Dining out",
        "health" to "Health",
        "personal" to "Personal",
        "giving" to "Giving & family support",
        "other" to "Other",
    ).map { (id, name) -> BudgetCategory(id, name, TxnKind.EXPENSE) }

    /**
     * Income uses "other_income" rather than "other", so an id lookup never confuses it with the
     * expense category "other".
     */
    val income: List<BudgetCategory> = listOf(
        "salary" to "Salary",
        "rental" to "Rental income",
        "dividends" to "Dividends & interest",
        "business" to "Business income",
        "other_income" to "Other income",
    ).map { (id, name) -> BudgetCategory(id, name, TxnKind.INCOME) }

    /** The full built-in catalogue (expense then income). */
    val builtIn: List<BudgetCategory> = expense + income

    /** Built-in plus the household's custom categories (custom appended, never overriding built-ins). */
    fun all(custom: List<BudgetCategory>): List<BudgetCategory> = builtIn + custom

    fun forKind(kind: TxnKind, custom: List<BudgetCategory>): List<BudgetCategory> =
        all(custom).filter { it.kind == kind }

    fun find(id: String, custom: List<BudgetCategory>): BudgetCategory? =
        all(custom).firstOrNull { it.id == id }

    /**
     * An unknown or removed id falls back to a fixed label instead of returning null.
     */
    fun name(id: String, custom: List<BudgetCategory>): String =
        find(id, custom)?.name ?: "Uncategorised"

    /** Map a bill category to the matching budget category id. */
    fun forBill(category: BillCategory): String = when (category.group) {
        BillGroup.HOUSING -> "housing"
        BillGroup.UTILITIES -> "utilities"
        BillGroup.INSURANCE -> "insurance"
        BillGroup.LOANS -> "loans"
        BillGroup.SUBSCRIPTIONS -> "subscriptions"
        BillGroup.EDUCATION -> "education"
        BillGroup.LIFESTYLE -> "lifestyle"
        BillGroup.TAXES -> "taxes"
        BillGroup.OTHER -> "other"
    }

    /** A unique custom-category id derived from a name (e.g. "Pet care" → "c_pet_care"). */
    fun customID(name: String, existing: List<BudgetCategory>): String {
        // For example, "Pet care!" becomes "pet care!", then "pet_care_", then "pet_care" after
        // trimming. A name with no ASCII letters or digits becomes "category".
        val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').ifBlank { "category" }
        var candidate = "c_$slug"
        val ids = all(existing).map { it.id }.toSet()
        var n = 2
        // If c_pet_care is taken, this tries c_pet_care_2, then c_pet_care_3, and so on until an
        // id is free, so the first use of a name carries no number.
        while (candidate in ids) {
            candidate = "c_${slug}_$n"
            n++
        }
        return candidate
    }
}
