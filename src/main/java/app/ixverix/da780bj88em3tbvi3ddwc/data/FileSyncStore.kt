/*
 * Keeps sync state and cached keys in two separate files, each written and read as JSON text
 * through its own TextCodec. A missing state file loads as a default SyncState and a missing key
 * file loads as null. Saving null keys removes the key file with SecureDelete instead of writing
 * anything.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.KeyCache
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SyncState
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.SyncStore
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecureDelete
import app.ixverix.da780bj88em3tbvi3ddwc.security.TextCodec

import java.io.File

import kotlinx.serialization.json.Json

class FileSyncStore(
    private val stateFile: File,
    private val keyFile: File,
    private val stateCodec: TextCodec,
    private val keyCodec: TextCodec,
    private val json: Json,
) : SyncStore {

    override fun load(): SyncState {
        if (!stateFile.exists()) return SyncState()
        // Codec or JSON decoding errors are not caught here and reach the caller.
        return json.decodeFromString(SyncState.serializer(), stateCodec.read(stateFile))
    }

    override fun save(state: SyncState) {
        stateCodec.write(stateFile, json.encodeToString(SyncState.serializer(), state))
    }

    override fun loadKeys(): KeyCache? =
        if (!keyFile.exists()) null
        else json.decodeFromString(KeyCache.serializer(), keyCodec.read(keyFile))

    override fun saveKeys(keys: KeyCache?) {
        if (keys == null) {
            SecureDelete.file(keyFile)
        } else {
            // Creates any missing parent directories before the key write.
            keyFile.parentFile?.mkdirs()
            keyCodec.write(keyFile, json.encodeToString(KeyCache.serializer(), keys))
        }
    }
}
