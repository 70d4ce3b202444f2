/*
 * Imports a receipt from a content URI. It reads the display name and at most about the cap's
 * worth of bytes, then validates them against the existing documents with ReceiptFiles.check.
 * Accepted or duplicate files go on to store.build.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns

import java.io.ByteArrayOutputStream

/**
 * Reads a picked receipt uri and builds the attachment. Returns the result of the build, or the
 * check's failure message.
 */
internal suspend fun receiptImport(ctx: Application, uri: Uri, store: WealthStore, billID: String?): Any? {
    // The display name query is isolated first: a provider that throws here must not skip the
    // byte read below.
    val name = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // Column 0 is DISPLAY_NAME, the only projected column; an empty cursor or a null name
            // falls back to "Receipt".
            cursor.getString(0)
        }
    }.getOrNull() ?: "Receipt"
    // Stop reading once past the cap, so a runaway content URI can't force an unbounded copy into
    // memory before the size check could reject it.
    val cap = 15_728_640L
    val bytes = ctx.contentResolver.openInputStream(uri)?.use { stream ->
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(65536)
        // The loop runs while size <= cap, so it can overshoot by up to one 64 KiB chunk; at
        // exactly cap bytes, one more chunk is still read, and the check then sees the oversize
        // result.
        while (buffer.size() <= cap) {
            val read = stream.read(chunk)
            if (read < 0) break
            buffer.write(chunk, 0, read)
        }
        // A null stream from openInputStream leaves bytes null, and check receives it as is.
        buffer.toByteArray()
    }
    // Ok passes null and Duplicate passes check.existing to build; other results return their
    // message. The !! assumes check gives Ok or Duplicate only for non-null bytes.
    return when (val check = ReceiptFiles.check(bytes, store.data.documents)) {
        is FileCheck.Ok -> store.build(ctx, bytes!!, name, check.mime, check.ext, check.sha256, null, billID)
        is FileCheck.Duplicate -> store.build(ctx, bytes!!, name, check.mime, check.ext, check.sha256, check.existing, billID)
        else -> check.message
    }
}
