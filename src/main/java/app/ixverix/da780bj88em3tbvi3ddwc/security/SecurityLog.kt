/*
 * Keeps a history of security events as one JSON array in a single file, read and written through
 * a TextCodec. Both entries() and append() decode the whole file. append() then puts a new
 * timestamped event in front and rewrites the array.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Device-local security event log, written through [codec].
 * Newest entry first, bounded to [MAX] entries; details are cut to 80 characters.
 */
class SecurityLog(
    private val file: File,
    private val codec: TextCodec,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        const val MAX = 500
    }

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun entries(): List<SecurityEvent> {
        if (!file.exists()) return emptyList()
        // A file that cannot be read or decoded reads as empty.
        return runCatching { json.decodeFromString<List<SecurityEvent>>(codec.read(file)) }
            .getOrDefault(emptyList())
    }

    // Failures to read or write the log are ignored.
    @Synchronized
    fun append(kind: SecurityEventKind, detail: String = "") {
        runCatching {
            // If the existing log cannot be decoded, the block fails before writing, so the file
            // is left unchanged.
            val current = if (file.exists()) {
                json.decodeFromString<List<SecurityEvent>>(codec.read(file))
            } else emptyList()
            // With 500 entries stored, the new one goes first and the oldest is dropped.
            val next = (listOf(SecurityEvent(clock(), kind, detail.take(80))) + current).take(MAX)
            codec.write(file, json.encodeToString<List<SecurityEvent>>(next))
        }
    }
}
