/*
 * Builds route strings for the non-tab screens: fixed screens use constants, and parameterised
 * screens append an id or a group to a prefix.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation

import android.net.Uri

import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup

object Routes {
    const val PROFILE = "profile"
    const val INBOX = "inbox"
    const val BACKUP = "backup"
    const val SMS_IMPORT = "smsImport"
    const val CASH_FLOW = "cashFlow"
    const val RECEIPT = "receipt"
    const val TRANSACTIONS = "transactions"
    const val RECENTLY_DELETED = "recentlyDeleted"
    const val NOTIFICATIONS = "notifications"
    const val INTELLIGENCE = "intelligence"
    const val SETTINGS = "settings"

    fun bill(id: String) = "bill/$id"
    fun billHistory(id: String) = "billHistory/$id"
    /**
     * Uses the enum constant's name, so renaming a HoldingGroup constant changes this route.
     */
    fun holdings(group: HoldingGroup) = "holdings/${group.name}"
    fun holding(id: String) = "holding/$id"
    const val HOUSEHOLD = "household"
    const val CLOUD = "cloud"
    const val PLANS = "plans"
    const val DOCUMENTS = "documents"
    /**
     * A null id gives the bare route; otherwise the id is URI-encoded into an optional rid query,
     * so slashes or spaces in it cannot break the path.
     */
    fun cloudHistory(recordId: String?) =
        if (recordId == null) "cloudHistory" else "cloudHistory?rid=${Uri.encode(recordId)}"
    const val CONFLICTS = "conflicts"
}
