/*
 * Makes sure each plaintext file in the vault directory has a sealed `.enc` copy beside it, then
 * checks that copy by decrypting it and comparing the bytes. A sealed copy that already opens to
 * the same bytes is kept. Otherwise it is rewritten with `SafeFile`. Errors are caught per file,
 * so a failing file is simply left out of the returned list.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.security.SealedCodec
import java.io.File

/**
 * Backfills [app.ixverix.da780bj88em3tbvi3ddwc.security.SealedCodec] files in
 * the private directory: writes `<name>.enc` beside each plaintext file and
 * verifies it decrypts back to identical bytes.
 */
class VaultEncryptor(
    private val vaultDir: File,
    private val codec: SealedCodec,
) {
    /**
     * Encrypts every plaintext file in [vaultDir]. An existing sealed file is
     * rewritten only when it does not decrypt to the plaintext's bytes.
     *
     * @return plaintext files whose sealed copy was verified.
     */
    fun run(): List<File> {
        // The filter skips `.enc` and `.tmp` names so sealed copies and temp files are never
        // resealed, and `orEmpty` turns a null listing into an empty list.
        val plaintextFiles = vaultDir.listFiles { file ->
            file.isFile && !file.name.endsWith(".enc") && !file.name.endsWith(".tmp")
        }.orEmpty()

        val converted = mutableListOf<File>()
        for (plain in plaintextFiles) {
            val sealed = File(vaultDir, plain.name + ".enc")
            // Any exception while reading, sealing or verifying yields false for this file only,
            // so the loop goes on.
            val ok = runCatching {
                val bytes = plain.readBytes()
                // A sealed file that cannot be read or opened counts as a mismatch by default, so
                // it gets resealed.
                if (!sealed.exists() || runCatching {
                        !codec.openBytes(sealed.readBytes()).contentEquals(bytes)
                    }.getOrDefault(true)
                ) {
                    SafeFile.writeBytes(sealed, codec.sealBytes(bytes))
                }
                // Verification decrypt: the sealed file must round-trip
                // to the exact original content.
                codec.openBytes(sealed.readBytes()).contentEquals(bytes)
            }.getOrDefault(false)
            if (ok) converted += plain
        }
        return converted
    }

}
