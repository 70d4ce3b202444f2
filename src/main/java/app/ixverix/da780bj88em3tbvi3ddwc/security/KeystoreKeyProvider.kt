package app.ixverix.da780bj88em3tbvi3ddwc.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import app.ixverix.da780bj88em3tbvi3ddwc.data.SafeFile

import java.io.File
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Data-encryption keys for account-scoped secrets, wrapped by an Android Keystore KEK.
 *
 * Each scope gets a random DEK, stored in [dir] wrapped with AES-GCM under a KEK that never
 * leaves the Keystore.
 */
class KeystoreKeyProvider(private val dir: File) : KeyProvider {

    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    }

    private val cache = mutableMapOf<String, AeadCipher>()

    @Synchronized
    override fun cipherFor(scope: String): AeadCipher = cache.getOrPut(scope) {
        AesGcmCipher(dataKey(scope))
    }

    private fun aliasFor(scope: String) = "wealthos.kek.v1.${Sealed.tag(scope)}"
    private fun fileFor(scope: String) = File(dir, "${Sealed.tag(scope)}.key")

    /** Binds a wrapped DEK to its scope so it cannot be copied to another account's slot. */
    private fun aad(scope: String) = "wealthos-dek|$scope".toByteArray(Charsets.UTF_8)

    private fun dataKey(scope: String): ByteArray {
        val file = fileFor(scope)
        val alias = aliasFor(scope)

        if (file.exists()) {
            // The wrapped key is here but its KEK is gone. Re-minting a DEK silently would
            // orphan every blob sealed under the old one.
            val kek = keyStore.getKey(alias, null) as? SecretKey
                ?: throw CryptoException("The secure key for this account is missing from the phone")
            return unwrap(kek, file.readBytes(), aad(scope))
        }

        // First use. The KEK may already exist if only the wrapped file was wiped.
        val kek = (keyStore.getKey(alias, null) as? SecretKey) ?: generate(alias)
        val dek = AesGcmCipher.newKey()
        SafeFile.writeBytes(file, wrap(kek, dek, aad(scope)))
        // Read back as the verification: an un-unwrappable DEK on disk is unrecoverable.
        val check = unwrap(kek, file.readBytes(), aad(scope))
        if (!check.contentEquals(dek)) throw CryptoException("Key check failed")
        return dek
    }

    private fun generate(alias: String): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                // No user authentication is required to use this key.
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    /** `IV || ciphertext || tag`, same layout as [AesGcmCipher] so both stores parse identically. */
    private fun wrap(kek: SecretKey, dek: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, kek)
        cipher.updateAAD(aad)
        return cipher.iv + cipher.doFinal(dek)
    }

    private fun unwrap(kek: SecretKey, blob: ByteArray, aad: ByteArray): ByteArray = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, kek, GCMParameterSpec(AesGcmCipher.TAG_BITS, blob, 0, AesGcmCipher.IV_BYTES))
        cipher.updateAAD(aad)
        cipher.doFinal(blob, AesGcmCipher.IV_BYTES, blob.size - AesGcmCipher.IV_BYTES)
    } catch (e: Exception) {
        throw CryptoException("The secure key for this account couldn't be opened", e)
    }
}
