/*
 * Reads every attachment it can, packs them with the snapshot into a password-protected blob
 * through BackupFormat, then writes that blob over the chosen document.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.net.Uri

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupFormat

/**
 * Write a password-protected backup to a user-chosen document, bundling the attached files
 * that could be read.
 */
suspend fun writeBackupFile(
    snapshot: WealthData,
    id: String,
    password: String,
    store: WealthStore,
    ctx: Application,
    uri: Uri,
    port: WealthStore.PortFor,
) {
    // Attachments whose file can't be read are skipped, so the backup still gets written with
    // fewer files.
    val files = snapshot.documents.mapNotNull { doc -> port.readFile(doc.storedFileName)?.let { doc.storedFileName to it } }
    val blob = BackupFormat.create(store.json, id, password, store.appVersion, snapshot, files, System.currentTimeMillis())
    // Mode "wt" truncates existing content; a null stream throws here rather than returning a
    // flag.
    val out = ctx.contentResolver.openOutputStream(uri, "wt") ?: error("no stream")
    out.use { os ->
        os.write(blob)
        os.flush()
    }
}
