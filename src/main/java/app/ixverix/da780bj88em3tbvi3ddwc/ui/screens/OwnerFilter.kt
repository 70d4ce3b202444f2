/*
 * Pairs each filter's display label with the OwnerScope it selects; the CHILD entry is labelled
 * Children, not Child.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import app.ixverix.da780bj88em3tbvi3ddwc.data.OwnerScope

/** Owner filter options; [scope] is null for all owners. */
internal enum class OwnerFilter(val label: String, val scope: OwnerScope?) {
    ALL("All", null),
    PERSONAL("Personal", OwnerScope.PERSONAL),
    JOINT("Joint", OwnerScope.JOINT),
    CHILD("Children", OwnerScope.CHILD),
}
