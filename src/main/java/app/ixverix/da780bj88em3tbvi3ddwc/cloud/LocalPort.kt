/*
 * Defines the device-side storage the sync works against: the whole ledger as one WealthData
 * value, file bytes keyed by a stored-name string, and user messages.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthData

/** The local reads and writes the sync works against: the ledger and the stored file bytes. */
interface LocalPort {
    /**
     * Returns the whole ledger; to change it, pass a function to update.
     */
    suspend fun read(): WealthData

    /** Read-modify-write of the ledger. Returns whether it was applied. */
    suspend fun update(block: (WealthData) -> WealthData?): Boolean

    fun writeFile(stored: String, bytes: ByteArray): Boolean

    fun readFile(stored: String): ByteArray?

    fun deleteFile(stored: String)

    fun hasFile(stored: String): Boolean

    /** User-visible feedback. */
    fun notify(message: String, warning: Boolean)
}
