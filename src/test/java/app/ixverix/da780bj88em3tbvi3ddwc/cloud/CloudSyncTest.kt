/*
 * Runs CloudSync with the real SupabaseCloud against the stub server. Each Device is one phone
 * with an in-memory Port for its local data and a FileSyncStore in its own temp directory, using
 * PlainCodec. The tests cover key setup, unlock and recovery code, encrypted push and pull, a
 * conflict settled by resolveSide, a shared household record, and the thirty-day limit on
 * restores. twoPhones builds the common start: one account, two phones unlocked with one password,
 * and a goal synced to both.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.FileSyncStore
import app.ixverix.da780bj88em3tbvi3ddwc.data.Goal
import app.ixverix.da780bj88em3tbvi3ddwc.data.GoalKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.IdResult
import app.ixverix.da780bj88em3tbvi3ddwc.data.IdSession
import app.ixverix.da780bj88em3tbvi3ddwc.data.ShareInfo
import app.ixverix.da780bj88em3tbvi3ddwc.data.SupabaseIdentity
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthData
import app.ixverix.da780bj88em3tbvi3ddwc.security.PlainCodec
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import stubs.StubServer
import stubs.s
import stubs.ts

/** CloudSync with the real SupabaseCloud against the server stand-in; each Device is one phone. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Host.install()
    }

    /**
     * update keeps the old data and returns false when block returns null. The file calls store
     * nothing, and writeFile reports false. notify collects messages in notes for later
     * assertions.
     */
    private class Port(var data: WealthData) : LocalPort {
        val notes = mutableListOf<String>()
        override suspend fun read() = data
        override suspend fun update(block: (WealthData) -> WealthData?): Boolean {
            data = block(data) ?: return false
            return true
        }
        override fun writeFile(stored: String, bytes: ByteArray) = false
        override fun readFile(stored: String): ByteArray? = null
        override fun deleteFile(stored: String) = Unit
        override fun hasFile(stored: String) = false
        override fun notify(message: String, warning: Boolean) { notes += message }
    }

    private inner class Device(val session: IdSession) {
        val port = Port(WealthData(accountID = session.userId))
        /**
         * A temp directory per device keeps sync state and keys apart between phones of the same
         * account.
         */
        private val dir = Files.createTempDirectory("sync").toFile()
        /**
         * The access token is read through a lambda on each call. passwordIterations = 1_000 keeps
         * password key derivation quick.
         */
        val sync = CloudSync(
            session.userId, session.userId, SupabaseCloud({ session.accessToken }), port,
            FileSyncStore(File(dir, "state"), File(dir, "keys"), PlainCodec, PlainCodec, json),
            json, CoroutineScope(Dispatchers.Default), passwordIterations = 1_000,
        )
        /**
         * The getter needs exactly one goal, since single() throws otherwise. The setter replaces
         * the whole goals list with the given goal.
         */
        var goal: Goal
            get() = port.data.goals.single()
            set(g) { port.data = port.data.copy(goals = listOf(g)) }
    }

    /**
     * Signs up a new random account and verifies it with the stub server's code. The cast fails
     * the test unless verification returns Ok.
     */
    private suspend fun account(): IdSession {
        val id = SupabaseIdentity()
        val email = "u.${UUID.randomUUID()}@example.org"
        id.signUp(email, PASSWORD, "Ann", "")
        return (id.verifySignup(email, server.codeFor(email)!!) as IdResult.Ok).value
    }

    /** Two phones of one account with sync on, the first holding a synced goal, the second its copy. */
    private suspend fun twoPhones(): Pair<Device, Device> {
        val s = account()
        val (one, two) = Device(s) to Device(s)
        // The first phone creates the keys and the second unlocks them with the same password. One
        // then pushes the goal and two pulls it.
        one.sync.enable(PASSWORD, "Ann")
        two.sync.unlock(PASSWORD, "Ann")
        one.goal = Goal(name = "Holiday", kind = GoalKind.SAVINGS, target = BigDecimal("5000"), saved = BigDecimal("0"), currency = CurrencyCode.KES)
        one.sync.syncNow()
        two.sync.syncNow()
        return one to two
    }

    @Test
    fun turningSyncOnMakesKeysThatAnotherPhoneUnlocksWithThePasswordOnly() = runBlocking {
        val s = account()
        val one = Device(s)
        // The cast fails the test if enable returns anything but Created.
        val created = one.sync.enable(PASSWORD, "Ann") as SetupResult.Created
        assertTrue(one.sync.enabled && created.recoveryCode.isNotBlank())

        val two = Device(s)
        // Once checkServer has run, the second phone sees that keys already exist, so it reports
        // NEEDS_UNLOCK and enable refuses to create new ones.
        two.sync.checkServer()
        assertEquals(SyncPhase.NEEDS_UNLOCK, two.sync.status.value.phase)
        assertEquals(SetupResult.NeedsUnlock, two.sync.enable(PASSWORD, "Ann"))
        assertEquals(SetupResult.WrongSecret, two.sync.unlock("not-the-password", "Ann"))
        assertEquals(SetupResult.Unlocked, two.sync.unlock(PASSWORD, "Ann"))
        // The recovery code unlocks a fresh device and sets "newpass456", which a further fresh
        // device then unlocks with.
        assertEquals(SetupResult.Unlocked, Device(s).sync.unlockWithRecovery(created.recoveryCode, "newpass456", "Ann"))
        assertEquals(SetupResult.Unlocked, Device(s).sync.unlock("newpass456", "Ann"))
    }

    @Test
    fun aLocalChangeIsPushedEncryptedAndPulledIntoTheOtherPhone() = runBlocking {
        val (one, two) = twoPhones()
        // The goal's server row must not hold the goal name as plain text in its ciphertext.
        val record = server.db.rows("records").single { it.s("kind") == "goal" && it.s("owner_id") == one.session.userId }
        assertFalse("Holiday" in record.s("ciphertext")!!)
        assertEquals(one.port.data.goals, two.port.data.goals)
        assertEquals(SyncPhase.SYNCED, two.sync.status.value.phase)
        // pending = 0 means nothing is left waiting to push.
        assertEquals(0, one.sync.status.value.pending)

        // A background request runs the round under the same lock, and finishes.
        one.goal = one.goal.copy(saved = BigDecimal("50"))
        // requestSync(0L) starts a round in the background scope. The loop polls the snapshot
        // until the goal's base version reaches 2, for up to 10 seconds.
        one.sync.requestSync(0L)
        withTimeout(10_000) { while (one.sync.snapshot.base.values.none { it.kind == "goal" && it.version == 2L }) delay(50) }
        two.sync.syncNow()
        assertEquals(BigDecimal("50"), two.goal.saved)
    }

    @Test
    fun aPushThatMeetsANewerVersionBecomesAConflictThatResolveSideSettles() = runBlocking {
        val (one, two) = twoPhones()
        one.goal = one.goal.copy(saved = BigDecimal("100"))
        one.sync.syncNow()
        two.goal = two.goal.copy(saved = BigDecimal("200"))
        two.sync.syncNow()

        // Two's push meets one's newer version, so the conflict lists only "saved". Two's goal
        // shows the server's 100 until resolved, and the status asks for RESOLVE.
        val conflict = two.sync.snapshot.conflicts.single()
        assertEquals(listOf("saved"), conflict.fields)
        assertEquals(BigDecimal("100"), two.goal.saved)
        assertEquals(SyncFix.RESOLVE, two.sync.status.value.fix)

        // keepMine = true keeps two's 200. The next rounds push it, and one pulls it.
        assertTrue(two.sync.resolveSide(conflict.id, keepMine = true))
        two.sync.syncNow()
        one.sync.syncNow()
        assertEquals(BigDecimal("200"), one.goal.saved)
        assertTrue(two.sync.snapshot.conflicts.isEmpty())
    }

    @Test
    fun aHouseholdMemberInvitedByEmailReadsASharedRecord() = runBlocking {
        val (owner, member) = Device(account()) to Device(account())
        owner.sync.enable(PASSWORD, "Ann")
        member.sync.enable(PASSWORD, "Ben")
        // The owner creates a household and invites the member by email as an editor; each call
        // must return Ok.
        assertEquals(CloudResult.Ok(Unit), owner.sync.createHousehold("Home"))
        assertEquals(CloudResult.Ok(Unit), owner.sync.invite(member.session.email, "editor"))

        member.sync.refresh()
        // After refresh the member must see exactly one incoming invite.
        val invite = member.sync.status.value.incoming.single()
        assertEquals(CloudResult.Ok(Unit), member.sync.acceptInvite(invite.id))
        owner.sync.syncNow() // hands the household key to the new member

        val hh = owner.sync.status.value.household!!
        owner.goal = Goal(name = "New roof", kind = GoalKind.SAVINGS, target = BigDecimal("9000"), saved = BigDecimal("0"), currency = CurrencyCode.KES)
        // The sharing entry, keyed by ShareInfo.key, marks this goal as JOINT within the
        // household.
        owner.port.data = owner.port.data.copy(sharing = mapOf(ShareInfo.key("goal", owner.goal.id) to ShareInfo(ShareInfo.JOINT, hh.id)))
        owner.sync.syncNow()
        member.sync.syncNow()

        assertEquals(owner.goal, member.goal)
        // haveCurrentKey confirms that the owner's sync handed the member the household key.
        assertTrue(member.sync.status.value.household!!.haveCurrentKey)
        val history = (member.sync.history() as CloudResult.Ok).value
        // The first "created" entry in the member's history carries the shared goal's title.
        assertEquals("New roof", history.first { it.action == "created" }.title)
    }

    @Test
    fun aDeletedRecordRestoresWithinThirtyDaysOnly() = runBlocking {
        val (one, _) = twoPhones()
        val goal = one.goal
        // Emptying the goals list and syncing deletes the goal on the server; recentlyDeleted then
        // lists it by title.
        one.port.data = one.port.data.copy(goals = emptyList())
        one.sync.syncNow()
        val deleted = one.sync.recentlyDeleted().single()
        assertEquals("Holiday", deleted.title)

        assertTrue(one.sync.restore(deleted.recordId))
        one.sync.syncNow()
        assertEquals(goal, one.goal)
        // After restore and a sync, the server row's deleted field is no longer "true".
        assertFalse(server.db.rows("records").single { it.s("id") == deleted.recordId }.s("deleted") == "true")

        // Deleted again, and the server's copy aged past 30 days: the restore is refused.
        one.port.data = one.port.data.copy(goals = emptyList())
        one.sync.syncNow()
        // deleted_at is backdated 31 days (86_400_000 ms per day). restore still returns true, but
        // after the sync the goal stays gone and a note mentioning 30 days is sent.
        server.db.rows("records").single { it.s("id") == deleted.recordId }["deleted_at"] = ts(System.currentTimeMillis() - 31 * 86_400_000L)
        assertTrue(one.sync.restore(deleted.recordId))
        one.sync.syncNow()
        assertTrue(one.port.data.goals.isEmpty())
        assertTrue(one.port.notes.any { "30 days" in it })
    }

    private companion object {
        const val PASSWORD = "pass1234"
    }
}
