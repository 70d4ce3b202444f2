/*
 * Keeps locally stored records in step with a household's shared cloud records, holding all sync
 * bookkeeping in one SyncState that each method reads and then replaces by copy. The sweep reads
 * the household's record ids from the cloud and removes local records the household no longer
 * holds. It deletes their stored files, then prunes and persists the state. Change events diff a
 * queued record's JSON content against its base copy and encrypt a small title-and-fields payload
 * with the household key cached for a given key version.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class CloudSync(
    private val cloud: CloudRepository,
    private val local: LocalPort,
    private val json: Json,
    private val codec: RecordCodec,
) {
    private var state: SyncState = SyncState()
    /**
     * Household keys indexed by "householdId:version", the same string eventFor builds for its
     * lookup.
     */
    private val hhKeys = HashMap<String, ByteArray>()

    // ─── effect ──────────────────────────────────────────────────────────

    /**
     * Reap household-shared base records the household no longer holds: remove them locally
     * too, together with their stored document files. Queued records are kept. Skips entirely
     * if the household read fails (never sweep on partial info).
     */
    private suspend fun sweep() {
        val hh = state.household

        // Every record id the household still holds, read page by page.
        val inHousehold = HashSet<String>()
        // With no household the set stays empty, so every shared base record that is not queued
        // counts as stale below.
        if (hh != null) {
            var offset = 0
            while (true) {
                when (val r = cloud.householdRecordIds(offset, 1000)) {
                    is CloudResult.Fail -> return // never sweep on partial info
                    is CloudResult.Ok -> {
                        inHousehold.addAll(r.value)
                        // A page shorter than 1000 ends the read: 2500 ids arrive as 1000, 1000
                        // and 500; exactly 1000 ids take one more call, which returns none.
                        if (r.value.size < 1000) break
                        offset += r.value.size
                    }
                }
            }
        }

        val queuedIds = state.queue.map { it.recordId }.toSet()

        // Shared base records that are neither in the household nor queued locally.
        val stale = mutableListOf<Pair<String, BaseEntry>>()
        for ((id, b) in state.base) {
            // Records without a householdId are treated as local-only and are never reaped here.
            if (b.householdId != null && id !in inHousehold && id !in queuedIds) {
                stale.add(id to b)
            }
        }
        if (stale.isEmpty()) return

        // Collect the stored files of removed documents while their records are still present.
        val deleteFiles = mutableListOf<String>()
        local.update { doc ->
            var d = doc
            for ((_, b) in stale) {
                if (b.kind == "document") {
                    d.documents.find { it.id == b.localId }?.storedFileName
                        ?.takeIf { it.isNotEmpty() }?.let { deleteFiles.add(it) }
                }
                d = codec.remove(d, b.kind, b.localId)
            }
            d
        }
        // Files are deleted only after the local update has finished.
        for (f in deleteFiles) local.deleteFile(f)
        val reaped = stale.map { it.first }.toSet()
        state = state.copy(
            base = state.base.filterKeys { it !in reaped },
            conflicts = state.conflicts.filter { it.recordId !in reaped },
            blobs = state.blobs.filterKeys { it !in reaped },
        )
        persist()
    }

    // ─── changed fields & change events ──────────────────────────────────

    /** Parse content to its JSON object, or null if not a JSON object (binary / enc blob). */
    private fun changedFieldsObject(content: String?): JsonObject? {
        if (content == null) return null
        return runCatching { json.parseToJsonElement(content).jsonObject }.getOrNull()
    }

    /**
     * Top-level keys whose values differ between before and after, capped at 20. Only
     * meaningful when both sides parse to an object; else none.
     */
    private fun changedFields(before: String?, after: String?): List<String> {
        val b = changedFieldsObject(before) ?: return emptyList()
        val a = changedFieldsObject(after) ?: return emptyList()
        val keys = b.keys + a.keys
        // A key missing on one side compares null against a value, so added and removed keys both
        // count: {a:1,b:2} to {a:1,b:3,c:4} yields [b, c].
        return keys.filter { b[it] != a[it] }.take(20)
    }

    /**
     * Build an encrypted change event (title and changed fields) under the household key for
     * ver, prefixed with ver. Returns null if no key at this ver.
     */
    private fun eventFor(e: QueueEntry, base: BaseEntry?, hhId: String, ver: Int): String? {
        val key = hhKeys["$hhId:$ver"] ?: return null
        val title = codec.title(e.kind, e.content)
        val fields = changedFields(base?.content, e.content)
        val payload = buildJsonObject {
            put("t", title)
            put("f", buildJsonArray { fields.forEach { add(JsonPrimitive(it)) } })
        }
        val blob = SyncCrypto.encryptEvent(key, hhId, payload.toString())
        // Version 3 gives "3:" followed by the blob, so the key version travels with the event.
        return "$ver:$blob"
    }

    /**
     * Removes every queued entry for the record, not only the first.
     */
    private fun dropQueue(rid: String) {
        state = state.copy(queue = state.queue.filter { it.recordId != rid })
    }
}
