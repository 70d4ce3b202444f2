/*
 * Checks how DataFileStore saves and loads the records file, and what it does when the file cannot
 * be read as the current account's. The cases are a file sealed under a given key, a file set
 * aside when it cannot be opened, and a save refused when the old file could not be moved out of
 * the way. store(key) builds a sealed store whose SealedCodec uses the given key. The other two
 * tests use plain JSON stores with a clock fixed at 5, so the set-aside file names are known in
 * advance.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.security.AesGcmCipher
import app.ixverix.da780bj88em3tbvi3ddwc.security.SealedCodec
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataFileStoreTest {
    /**
     * Every store in a test points at the same files in this folder, so a store built with a
     * second key reads the file the first one wrote.
     */
    private val dir = Files.createTempDirectory("store").toFile()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private fun store(key: ByteArray) =
        DataFileStore(File(dir, "wealth.enc"), File(dir, "backups"), json, codec = SealedCodec(AesGcmCipher(key), "records", "acct"))

    @Test
    fun sealedFileOpensWithItsKeyOnly() {
        val key = AesGcmCipher.newKey()
        val data = WealthData.fresh("acct").copy(
            goals = listOf(Goal(name = "Car", kind = GoalKind.SAVINGS, target = bd("900.50"), saved = bd(100), currency = CurrencyCode.KES)),
        )
        store(key).save(data)
        // ISO-8859-1 maps every byte to a character, so this checks that the goal name does not
        // appear anywhere in the raw file.
        assertFalse(File(dir, "wealth.enc").readText(Charsets.ISO_8859_1).contains("Car"))
        assertEquals(LoadResult.Loaded(data), store(key).load("acct"))

        // A new random key cannot open the file. The result is NeedsAttention with no records and
        // an UNREADABLE kind that cannot be retried.
        val other = store(AesGcmCipher.newKey()).load("acct") as LoadResult.NeedsAttention
        assertEquals(RecoveryKind.UNREADABLE, other.info.kind)
        assertFalse(other.info.canRetry)
        assertEquals(0, other.data.recordCount)
        // The unreadable file is kept aside, and still opens with its own key.
        val aside = dir.listFiles()!!.single { it.name.startsWith("wealth.unreadable-") }
        assertTrue(store(key).decode(SealedCodec(AesGcmCipher(key), "records", "acct").read(aside)).goals.isNotEmpty())
    }

    @Test
    fun unreadableFileThatCannotBeSetAsideIsNotOverwrittenByItsBackup() {
        val backups = File(dir, "backups").apply { mkdirs() }
        // Because the clock always returns 5, the unreadable file would be set aside as
        // wealth.unreadable-5.json, the name the folder below occupies.
        val plain = DataFileStore(File(dir, "wealth.json"), backups, json, clock = { 5L })
        // A valid v2 backup gives load something to restore from.
        File(backups, "wealth.v2.json").writeText(plain.encode(WealthData.fresh("acct")))
        File(dir, "wealth.json").writeText("{not json")
        // A folder already holds the set-aside name, so the file can be neither renamed nor copied.
        File(dir, "wealth.unreadable-5.json").mkdirs()

        val result = plain.load("acct") as LoadResult.NeedsAttention
        assertEquals(RecoveryKind.RESTORED_FROM_BACKUP, result.info.kind)
        // Load restores the backup's data, but the broken file is still in place, so saving must
        // fail and leave its text untouched.
        assertTrue(runCatching { plain.save(result.data) }.isFailure)
        assertEquals("{not json", File(dir, "wealth.json").readText())
    }

    @Test
    fun anotherAccountsFileThatCannotBeSetAsideIsNotOverwrittenBySave() {
        val plain = DataFileStore(File(dir, "wealth.json"), File(dir, "backups"), json, clock = { 5L })
        // Saved for the account "other", so loading as "acct" finds a file that belongs to another
        // account.
        plain.save(WealthData.fresh("other"))
        val theirs = File(dir, "wealth.json").readText()
        File(dir, "wealth.other-account-5.json").mkdirs()

        val result = plain.load("acct") as LoadResult.NeedsAttention
        assertEquals(RecoveryKind.OTHER_ACCOUNT, result.info.kind)
        // Saving must fail rather than replace the other account's file, which still reads the
        // same afterwards.
        assertTrue(runCatching { plain.save(result.data) }.isFailure)
        assertEquals(theirs, File(dir, "wealth.json").readText())
    }
}
