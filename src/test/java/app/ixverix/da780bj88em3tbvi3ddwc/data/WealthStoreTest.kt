/*
 * Exercises WealthStore as the app builds it, signed in afresh for each test through
 * signedInStore. The tests cover budgets, net worth from holdings, goal contributions, encrypted
 * backup and restore, the document vault, SMS import behind consent, reopening from disk, account
 * deletion and sample data. Each change goes through a store method and is read back from the
 * store's lists, from its summaries or from the files under the app's filesDir, so the tests also
 * check what gets persisted.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.net.Uri
import app.ixverix.da780bj88em3tbvi3ddwc.signedInStore
import java.io.File
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** WealthStore as the app builds it, signed in through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class WealthStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: WealthStore

    @Before
    fun setUp() {
        store = signedInStore("Kim Otieno")
    }

    private fun bill(amount: Int = 1_000) = Bill(
        name = "Rent", provider = "Landlord", category = BillCategory.HOUSE_RENT, amount = bd(amount),
        currency = CurrencyCode.KES, recurrence = Recurrence.monthly, anchorDate = DateUtil.startOfDay(DateUtil.now()),
    )

    /**
     * Names a file in the cache folder. With bytes, it writes them first; without, writeBackup is
     * left to create the file.
     */
    private fun file(name: String, bytes: ByteArray? = null): Uri =
        Uri.fromFile(File(app.cacheDir, name).also { f -> bytes?.let { f.writeBytes(it) } })

    @Test
    fun transactionCountsInTheMonthsBudget() {
        store.setBudget("groceries", bd(500), false, YearMonth.now())
        assertTrue(store.addTransaction(Transaction(kind = TxnKind.EXPENSE, title = "Naivas", date = DateUtil.now(),
            amount = bd(120), currency = CurrencyCode.KES, categoryID = "groceries")))
        val row = store.budgetSummary(YearMonth.now()).rows.first { it.category.id == "groceries" }
        // Spent is the single 120 expense, and remaining is 500 − 120 = 380.
        assertEquals(bd(120), row.spent)
        assertEquals(bd(380), row.remaining)
    }

    @Test
    fun holdingsMakeNetWorth() {
        store.upsertHolding(Holding(kind = HoldingKind.CASH, name = "Bank", value = bd(5_000), currency = CurrencyCode.KES))
        store.upsertHolding(Holding(kind = HoldingKind.CREDIT_CARD, name = "Card", value = bd(1_500), currency = CurrencyCode.KES))
        // The card counts against net worth: 5000 in cash minus 1500 on the card is 3500.
        assertEquals(0, bd(3_500).compareTo(store.summary().netWorth))
        // Each change records this month's net worth.
        assertEquals(0, bd(3_500).compareTo(store.data.snapshots.single().value))
    }

    @Test
    fun contributionsAddToAGoalAndNeverGoBelowZero() {
        val g = Goal(name = "Holiday", kind = GoalKind.SAVINGS, target = bd(1_000), saved = bd(100), currency = CurrencyCode.KES)
        store.upsertGoal(g)
        store.contribute(g.id, bd(250))
        assertEquals(bd(350), store.goal(g.id)!!.saved)
        // Taking 900 from 350 would give −550, so saved stops at 0.
        store.contribute(g.id, bd(-900))
        assertEquals(bd(0), store.goal(g.id)!!.saved)
    }

    @Test
    fun backupRestoresIntoAnErasedStore() = runBlocking {
        val b = bill()
        store.addBill(b)
        val uri = file("backup.wosb")
        // writeBackup returns null when the write succeeds.
        assertNull(store.writeBackup(uri, "backup-pass"))
        store.eraseAllData()
        assertTrue(store.bills.isEmpty())
        // The wrong passphrase must fail rather than restore anything.
        assertTrue(store.openBackup(uri, "wrong-pass").isFailure)
        val opened = store.openBackup(uri, "backup-pass").getOrThrow()
        // applyRestore reports 1 for the single bill, and that bill comes back equal to the
        // original, id included.
        assertEquals(1, store.applyRestore(opened, emptySet()))
        assertEquals(b, store.bill(b.id))
    }

    @Test
    fun documentIsSealedInTheVaultAndOpens() {
        val bytes = "policy text".toByteArray()
        assertTrue(store.importDocument(file("policy.txt", bytes), "Policy", DocumentCategory.INSURANCE, null))
        val doc = store.documents.single()
        // The vault copy is storedFileName plus .enc and must differ from the imported bytes,
        // while openableCopy gives back the plain bytes.
        assertFalse(File(store.vaultDir, doc.storedFileName + ".enc").readBytes().contentEquals(bytes))
        assertTrue(store.openableCopy(doc)!!.readBytes().contentEquals(bytes))
    }

    @Test
    fun sharedSmsBecomesTransactions() {
        store.smsPendingText = "QKJ8RPXNR8 Confirmed. Ksh1,500.00 sent to KPLC PREPAID for account 54321098765 " +
            "on 5/3/25 at 7:15 PM New M-PESA balance is Ksh3,210.50. Transaction cost, Ksh23.00."
        // Before consent is given, saving the drafts saves none.
        assertEquals(0, store.saveSmsDrafts(store.smsDrafts(store.smsPendingText!!)))
        store.giveSmsConsent()
        // After consent, the same text saves one draft. It becomes the payment and its fee and
        // counts as one use this month.
        assertEquals(1, store.saveSmsDrafts(store.smsDrafts(store.smsPendingText!!)))
        assertEquals(listOf(bd("1500.00"), bd("23.00")), store.transactions.map { it.amount })
        assertEquals(1, store.smsUsedThisMonth)
    }

    @Test
    fun reopenedStoreFindsItsDataEncryptedOnDisk() {
        store.addBill(bill().copy(name = "Fibre internet"))
        // A second WealthStore over the same app reads back what the first one saved.
        val again = WealthStore(app)
        assertEquals("Fibre internet", again.bills.single().name)
        val onDisk = app.filesDir.listFiles()!!.single { it.name.startsWith("wealthos-") }
        assertTrue(onDisk.name.endsWith(".enc"))
        // The raw bytes, read as ISO-8859-1, must not contain the bill name.
        assertFalse(String(onDisk.readBytes(), Charsets.ISO_8859_1).contains("Fibre"))
    }

    @Test
    fun deletingTheAccountErasesItsRecordsAndTheirBackups() = runBlocking {
        store.addBill(bill())
        val records = app.filesDir.listFiles()!!.single { it.name.startsWith("wealthos-") }
        // A backup named after the records file, under backups/. Deleting the account must remove
        // it as well.
        val backup = File(app.filesDir, "backups/${records.nameWithoutExtension}.v2.enc")
        backup.parentFile!!.mkdirs()
        backup.writeText("an older copy")
        // deleteAccount takes the account password and returns Ok, after which neither file
        // exists.
        assertEquals(AuthResult.Ok, store.deleteAccount("secret123"))
        assertFalse(records.exists())
        assertFalse(backup.exists())
    }

    @Test
    fun sampleDataLoads() {
        store.loadSampleData()
        assertEquals(18, store.bills.size)
        // Eleven months of history, and this month's from the commit.
        assertEquals(12, store.data.snapshots.size)
        assertTrue(store.summary().netWorth.signum() > 0)
        // Every sample payment points at a bill that exists in the sample set.
        assertTrue(store.payments.all { p -> store.bill(p.billID) != null })
    }

    @Test
    fun sampleDataInEurGivesHistoryInEur() {
        store.completeOnboarding("Ann", CurrencyCode.EUR, withSample = true)
        // With EUR chosen at onboarding, every sample snapshot is recorded in EUR.
        assertTrue(store.data.snapshots.all { it.currency == CurrencyCode.EUR })
    }
}
