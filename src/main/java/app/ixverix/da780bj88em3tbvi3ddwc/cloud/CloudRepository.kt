/*
 * Declares the suspending backend contract that the cloud layer calls. It covers record push and
 * pull, user keys and profile, household membership and key rows, event history and blob transfer.
 * Every call returns a CloudResult, so callers branch on the outcome instead of catching errors.
 * configured lets callers check before making any call.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/**
 * The cloud boundary that syncs ciphertext records, household data and blobs; everything here
 * traffics in opaque encrypted strings and bytes.
 */
interface CloudRepository {
    /** False when the backend isn't configured. */
    val configured: Boolean

    suspend fun push(req: PushRequest): CloudResult<PushResponse>

    /**
     * Pages by a sequence cursor plus a limit. An empty list is an Ok, distinct from a Fail.
     */
    suspend fun pull(afterSeq: Long, limit: Int): CloudResult<List<RemoteRecord>>

    // ── user profile ───────────────────────────────────────────────────────────
    suspend fun updateDisplayName(userId: String, displayName: String): CloudResult<Unit>
    /**
     * Ok(null) and Fail are separate outcomes here, but okOrNull collapses both to null, so
     * callers that must tell them apart have to match on the result.
     */
    suspend fun getUserKeys(): CloudResult<WrappedUserKeys?>
    suspend fun createUserKeys(userId: String, keys: WrappedUserKeys, displayName: String): CloudResult<Unit>
    suspend fun updateUserKeys(userId: String, keys: WrappedUserKeys): CloudResult<Unit>

    // ── household ──────────────────────────────────────────────────────────────
    suspend fun createHousehold(name: String, wrappedKey: String): CloudResult<String>
    suspend fun putHouseholdKeys(version: Int, rows: List<Pair<String, String>>): CloudResult<Unit>
    /**
     * Like getUserKeys, the snapshot is nullable inside Ok, so a null snapshot and a failure need
     * separate handling.
     */
    suspend fun householdSnapshot(userId: String): CloudResult<HouseholdSnapshot?>
    /** Just the household's record ids. */
    suspend fun householdRecordIds(offset: Int, limit: Int): CloudResult<List<String>>
    suspend fun events(householdId: String, recordId: String?, limit: Int): CloudResult<List<RemoteEvent>>
    suspend fun inviteMember(email: String, role: String): CloudResult<Unit>
    suspend fun acceptInvite(id: String): CloudResult<Unit>
    suspend fun declineInvite(id: String): CloudResult<Unit>
    suspend fun leaveHousehold(): CloudResult<Unit>
    suspend fun revokeInvite(id: String): CloudResult<Unit>
    suspend fun changeRole(userId: String, role: String): CloudResult<Unit>
    suspend fun transferOwnership(userId: String): CloudResult<Unit>
    /** Removes a member from the household. */
    suspend fun removeMember(userId: String): CloudResult<Int>

    // ── ciphertext blobs ───────────────────────────────────────────────────────
    suspend fun uploadBlob(path: String, bytes: ByteArray): CloudResult<Unit>
    suspend fun downloadBlob(path: String): CloudResult<ByteArray>
}
