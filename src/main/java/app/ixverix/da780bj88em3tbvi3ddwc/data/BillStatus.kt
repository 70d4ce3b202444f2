/*
 * Lifecycle states a bill can be in, each with its display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class BillStatus(val label: String) {
    ACTIVE("Active"), PAUSED("Paused"), CANCELLED("Cancelled"), COMPLETED("Completed")
}
