/*
 * Each cap is a plain count; the comparison table prints freeMax, so editing a number here changes
 * the Free column.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Free-plan caps per kind of record, with the singular and plural nouns used
 * to describe them.
 */
enum class PlanLimit(val freeMax: Int, val noun: String, val plural: String) {
    BILLS(10, "bill", "bills"),
    GOALS(3, "goal", "goals"),
    HOLDINGS(10, "asset or account", "assets & accounts"),
}
