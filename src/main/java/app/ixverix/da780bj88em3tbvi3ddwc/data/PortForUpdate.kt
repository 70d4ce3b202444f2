/*
 * Write path for a portfolio: a guarded, gated edit of the store's data that is saved and
 * reschedules reminders only when something changed.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

/**
 * Edits the store's data set through [block] and saves it. The block's `null` vetoes the whole
 * edit, and an unchanged data set counts as "not applied" rather than a pointless
 * save-and-reschedule. Gates: the portfolio guard first, then `!saveBlocked`, then an open file.
 */
internal suspend fun WealthStore.PortFor.update(block: (WealthData) -> WealthData?): Boolean {
    guard()
    if (store.saveBlocked || store.dataFile == null) return false
    val result = block(store.data) ?: return false
    // Equality is by equals, so an equal copy returned by block counts as unchanged.
    if (result == store.data) return false
    // Assign the new data set before the save.
    store.replaceData(result)
    store.save(mirror = false)
    // Reminders are rescheduled after the save, and true tells the caller that both ran.
    store.rescheduleReminders()
    return true
}
