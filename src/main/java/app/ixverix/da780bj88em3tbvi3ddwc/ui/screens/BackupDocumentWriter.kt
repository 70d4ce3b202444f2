/*
 * Saves an encrypted backup to the given document through the store, then clears the busy flag and
 * toasts the outcome.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore

internal suspend fun writeBackupDocument(
    store: WealthStore,
    uri: Uri,
    pw: String,
    working: MutableState<Boolean>
) {
    // writeBackup returns an error message, or null on success
    val err = store.writeBackup(uri, pw)
    // Reset whether the write succeeded or returned an error.
    working.value = false
    if (err == null) {
        store.showToast("Encrypted backup saved")
    } else {
        store.showToast(err, ToastKind.WARNING)
    }
}
