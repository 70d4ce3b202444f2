/*
 * Who owns an item, with each scope carrying a display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class OwnerScope(val label: String) { PERSONAL("Personal"), JOINT("Joint"), CHILD("Child") }
