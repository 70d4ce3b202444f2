/*
 * Top-level buckets with display labels; BillCategory.group maps every category into exactly one.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class BillGroup(val label: String) {
    HOUSING("Housing"),
    UTILITIES("Utilities"),
    INSURANCE("Insurance"),
    LOANS("Loans & credit"),
    SUBSCRIPTIONS("Subscriptions"),
    EDUCATION("Education"),
    LIFESTYLE("Lifestyle"),
    TAXES("Taxes & rates"),
    OTHER("Other"),
}
