/*
 * Fixed buckets for allocating assets, each with a display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class AllocationBucket(val label: String) {
    PROPERTY("Property"),
    INVESTMENTS("Investments"),
    CASH("Cash"),
    VEHICLES("Vehicles"),
    BUSINESS("Business & valuables"),
}
