/*
 * Round-trips a backup through BackupFormat.create and BackupFormat.open, using a small iteration
 * count. It checks the header timestamp, the data and the one attached file. Opening the same
 * bytes with another password must then throw BackupException carrying WRONG_PASSWORD.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthData
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupFormatTest {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Test
    fun opensWithItsPasswordOnly() {
        val data = WealthData(accountID = "u1")
        // now = 42L fixes the header's createdAt for the check below, and 1_000 iterations keep
        // key derivation quick.
        val bytes = BackupFormat.create(json, "u1", "correct horse", "1.0", data,
            listOf("doc.bin" to byteArrayOf(1, 2, 3)), now = 42L, iterations = 1_000)

        val (header, payload) = BackupFormat.open(json, "u1", "correct horse", bytes)
        assertEquals(42L, header.createdAt)
        assertEquals(data, payload.data)
        assertEquals("doc.bin", payload.files.single().name)
        // Attached files travel as base64 in the payload; B64.dec turns them back into the bytes
        // 1, 2, 3.
        assertEquals(listOf<Byte>(1, 2, 3), B64.dec(payload.files.single().b64).toList())

        // fail is reached only if open returns normally; the expected path is the catch.
        try {
            BackupFormat.open(json, "u1", "wrong horse", bytes)
            fail("opened with another password")
        } catch (e: BackupException) {
            assertEquals(BackupError.WRONG_PASSWORD, e.error)
        }
    }
}
