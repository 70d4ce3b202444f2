/*
 * Resolves a pending sync conflict under a mutex so that conflict state changes one call at a
 * time. The merged record is written through LocalPort, then the conflict is removed and the state
 * is persisted and enqueued.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthData
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class CloudSync(
    private val local: LocalPort,
    private val json: Json,
    internal val codec: RecordCodec,
) {
    private val mutex: Mutex = Mutex()
    private var state: SyncState = SyncState()

    // Builds the merged record from per-field choices or custom JSON values, stores it locally
    // and drops the conflict from the saved state.
    suspend fun resolveFields(conflictId: String, choices: Map<String, String>, custom: Map<String, String>): Boolean = mutex.withLock {
        val c: SyncConflict = state.conflicts.find { it.id == conflictId } ?: return false
        // Starts from their version, or mine if theirs is null; with neither, nothing changes.
        var v: String = c.theirs ?: c.mine ?: return false
        for (f in c.fields) {
            val raw: String? = custom[f]
            val element: JsonElement? = if (raw != null) {
                // An unparseable custom value becomes null instead of failing the call.
                runCatching { json.parseToJsonElement(raw) }.getOrNull()
            } else if (choices[f] == "mine") {
                SyncEngine.fieldValue(c.mine, f)
            } else {
                SyncEngine.fieldValue(c.theirs, f)
            }
            v = SyncEngine.withField(v, f, element)
        }
        // On rejection, nothing has been written and the conflict stays pending.
        val canonical: String = codec.canonical(c.kind, v) ?: run {
            return false
        }
        local.update { d: WealthData -> codec.put(d, c.kind, canonical) }
        // Removed only after the local write.
        state = state.copy(conflicts = state.conflicts.filter { it.id != conflictId })
        persist()
        enqueue()
        return true
    }

}
