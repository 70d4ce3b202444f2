/*
 * Stores the current session and a queue of refresh tokens that still need remote revocation. Each
 * is a JSON file in the given directory, passed through the TextCodec. A missing or undecodable
 * file reads as no session or an empty queue. Files are removed through SecureDelete.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Persists the session and pending refresh-token revocations through [codec]. */
class SessionStore(dir: File, private val codec: TextCodec) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val sessionFile = File(dir, "session.enc")
    private val revokeFile = File(dir, "revoke.enc")

    fun load(): StoredSession? {
        if (!sessionFile.exists()) return null
        return runCatching { json.decodeFromString<StoredSession>(codec.read(sessionFile)) }.getOrNull()
    }

    fun save(s: StoredSession) {
        codec.write(sessionFile, json.encodeToString(s))
    }

    fun clear() {
        SecureDelete.file(sessionFile)
    }

    // Refresh tokens waiting for remote revocation; only the last 10 distinct ones are kept.
    fun pendingRevocations(): List<String> {
        if (!revokeFile.exists()) return emptyList()
        return runCatching { json.decodeFromString<List<String>>(codec.read(revokeFile)) }.getOrDefault(emptyList())
    }

    fun queueRevocation(refreshToken: String) {
        // distinct keeps a repeated token at its first position. With 10 queued and a new one
        // added, the oldest is dropped.
        val next = (pendingRevocations() + refreshToken).distinct().takeLast(10)
        codec.write(revokeFile, json.encodeToString(next))
    }

    fun setRevocations(list: List<String>) {
        // An empty list removes the file instead of writing an empty array.
        if (list.isEmpty()) SecureDelete.file(revokeFile)
        else codec.write(revokeFile, json.encodeToString(list))
    }
}
