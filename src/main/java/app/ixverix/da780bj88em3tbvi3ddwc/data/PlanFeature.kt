/*
 * Lists the paid features with their display text; the DOCUMENTS title repeats the comparison row
 * label as a separate string, so renaming needs both changed.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Paid features, each with a [title] and a [pitch] describing its benefit.
 */
enum class PlanFeature(val title: String, val pitch: String) {
    DOCUMENTS(
        title = "Documents vault",
        pitch = "Keep title deeds, policies, statements and receipts next to the bills they belong to.",
    ),
    INSIGHTS(
        title = "Wealth intelligence",
        pitch = "See what is helping or hurting your finances, from liquidity and debt load to goal pace.",
    ),
}
