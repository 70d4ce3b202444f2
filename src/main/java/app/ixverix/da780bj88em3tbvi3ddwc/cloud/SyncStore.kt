/*
 * Persists sync state and cached keys; only the load methods declare that they can throw crypto or
 * IO errors.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.security.CryptoException
import java.io.IOException

/** Where the outbox and the key cache are persisted. */
interface SyncStore {
    @Throws(CryptoException::class, IOException::class)
    fun load(): SyncState

    @Throws(CryptoException::class, IOException::class)
    fun loadKeys(): KeyCache?

    fun save(state: SyncState)

    fun saveKeys(keys: KeyCache?)
}
