/*
 * Reads accounts from the main JSON file or its backup, and writes through SafeFile; the
 * unreadable flag set by load decides what save does with the existing main file.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import java.io.File
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Persists accounts.json with a backup copy; a file that cannot be decoded
 *  is renamed aside on the next save instead of being overwritten. */
class AccountsFile(dir: File) {
    val file = File(dir, "accounts.json")
    val backupFile = File(dir, "accounts.backup.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Set by load when the main file exists but fails to decode; stays false until load runs.
     */
    private var unreadable = false

    private fun decode(f: File): List<UserAccount>? {
        if (!f.exists()) return null
        return runCatching {
            json.decodeFromString(ListSerializer(UserAccount.serializer()), f.readText())
        }.getOrNull()
    }

    fun load(): List<UserAccount> {
        decode(file)?.let { unreadable = false; return it }
        // A missing main file leaves the flag false, so save skips both branches and just writes.
        unreadable = file.exists()
        return decode(backupFile) ?: emptyList()
    }

    @Throws(IOException::class)
    fun save(accounts: List<UserAccount>) {
        if (unreadable && file.exists()) {
            file.renameTo(File(file.parentFile, "accounts.unreadable-${System.currentTimeMillis()}.json"))
            unreadable = false
        } else if (file.exists()) {
            SafeFile.backup(file, backupFile)
        }
        SafeFile.write(file, json.encodeToString(ListSerializer(UserAccount.serializer()), accounts))
    }
}
