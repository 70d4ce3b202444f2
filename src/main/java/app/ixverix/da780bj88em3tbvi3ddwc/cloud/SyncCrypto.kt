/*
 * Implements end-to-end encryption for sync. A random 32-byte master key is sealed twice: once
 * under a PBKDF2 key from the password and once under a key from a recovery code. A key-check
 * value and an RSA private key are also sealed under the master. Household keys travel
 * RSA-OAEP-wrapped to each member's public key, and then seal records, files and events with
 * AES-GCM. Every seal binds a "wealthos|…" associated-data string naming its purpose and
 * identifiers, so a ciphertext opens only under the same purpose and identifiers it was sealed
 * with.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import app.ixverix.da780bj88em3tbvi3ddwc.security.AesGcmCipher
import app.ixverix.da780bj88em3tbvi3ddwc.security.CryptoException

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.Serializable

/**
 * Sync cryptography.
 *
 *  - master key derives a subkey per purpose via HMAC-SHA256
 *  - data sealed with AES-GCM, bound to its context through AAD
 *  - household keys are wrapped with a member's PUBLIC key (RSA-OAEP/SHA-256);
 *    only the holder of the private key can open them
 *  - master key wrapped twice — password KEK (PBKDF2) + recovery KEK
 */
object SyncCrypto {

    /**
     * One shared generator supplies salts, keys, recovery codes, RSA key generation and the
     * AES-GCM cipher built in seal.
     */
    private val random = SecureRandom()
    /**
     * Sealed under the master by wrap and compared byte for byte in finish, to confirm an
     * unwrapped master belongs to this user.
     */
    private const val KEY_CHECK = "wealthos-key-check-v1"
    /**
     * SHA-256 is used for both the OAEP digest and MGF1. Passing this same spec to both RSA init
     * calls keeps wrapForMember and unwrapHouseholdKey on matching parameters.
     */
    private val oaep = OAEPParameterSpec(
        "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT
    )

    // ---- subkeys ------------------------------------------------------------

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /**
     * Derives a separate key for each label, so the master is never used directly for the
     * private-key seal. Different labels give unrelated 32-byte outputs, which are valid AES-256
     * keys.
     */
    fun subkey(master: ByteArray, label: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(master, "HmacSHA256"))
        return mac.doFinal("wealthos|subkey|$label".toByteArray(Charsets.UTF_8))
    }

    /**
     * Joins the parts with '|' after a fixed prefix. For example, aad("wrap", "u1", "password")
     * becomes "wealthos|wrap|u1|password".
     */
    private fun aad(vararg parts: String) =
        "wealthos|${parts.joinToString("|")}".toByteArray(Charsets.UTF_8)

    fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray =
        AesGcmCipher(SecretKeySpec(key, "AES"), random).encrypt(plain, aad)

    fun open(key: ByteArray, blob: ByteArray, aad: ByteArray): ByteArray =
        AesGcmCipher(key).decrypt(blob, aad)

    // ---- recovery codes -----------------------------------------------------

    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /**
     * Takes 160 random bits, which split into exactly 32 five-bit symbols with no leftover bits.
     * The result is printed as eight dash-separated groups of four.
     */
    fun newRecoveryCode(): String {
        val bytes = randomBytes(20) // 160 bits → 32 characters
        var bits = 0
        var value = 0
        val sb = StringBuilder()
        for (b in bytes) {
            // Older bits overflow out of value, but each read shifts by at most 7 and masks to 5
            // bits. Only the bits not yet emitted matter. For example, a first byte of 0xFF gives
            // (0xFF shr 3) and 31 = 31, which is 'Z', and leaves 3 bits pending.
            value = (value shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                sb.append(ALPHABET[(value shr (bits - 5)) and 0x1f])
                bits -= 5
            }
        }
        return sb.chunked(4).joinToString("-")
    }

    fun normalizeRecoveryCode(input: String): String? {
        val stripped = input.uppercase()
            .filterNot { it.isWhitespace() || it == '-' }
            .map { when (it) { 'O' -> '0'; 'I', 'L' -> '1'; else -> it } }
            .joinToString("")
        if (stripped.length != 32 || stripped.any { it !in ALPHABET }) return null
        return stripped.chunked(4).joinToString("-")
    }

    // ---- master key generation & wrapping -----------------------------------

    /**
     * First-time setup. Returns the keys plus the wrapped keys and the
     * recovery code.
     */
    fun createUserKeys(userId: String, password: String, iterations: Int = 310_000):
        Pair<UserKeys, Pair<WrappedUserKeys, String>> {
        // The master is 32 random bytes and is used as an AES-256 key in the key check.
        val master = randomBytes(32)
        // Creates a 2048-bit RSA pair. The private half is stored only sealed by wrap.
        val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, random) }.generateKeyPair()
        val keys = UserKeys(master, kp.private, kp.public)
        val recoveryCode = newRecoveryCode()
        val wrapped = wrap(userId, keys, password, recoveryCode, iterations)
        return keys to (wrapped to recoveryCode)
    }

    /**
     * Uses fresh salts on every call. The recovery code must pass normalizeRecoveryCode, because
     * otherwise the !! below throws.
     */
    fun wrap(
        userId: String, keys: UserKeys, password: String, recoveryCode: String,
        iterations: Int = 310_000
    ): WrappedUserKeys {
        val kdf = KdfParams(
            salt = B64.enc(randomBytes(16)),
            iterations = iterations,
            recoverySalt = B64.enc(randomBytes(16))
        )
        val passwordKek = Pbkdf2.derive(password.toByteArray(Charsets.UTF_8), B64.dec(kdf.salt), kdf.iterations)
        val recoveryKek = Pbkdf2.derive(
            normalizeRecoveryCode(recoveryCode)!!.toByteArray(Charsets.UTF_8),
            B64.dec(kdf.recoverySalt), kdf.recoveryIterations
        )
        // The password and recovery wraps carry different last AAD parts. Each ciphertext
        // therefore opens only under its own label, even if the two wrapped values were swapped.
        return WrappedUserKeys(
            wrappedByPassword = B64.enc(seal(passwordKek, keys.master, aad("wrap", userId, "password"))),
            kdf = kdf,
            wrappedByRecovery = B64.enc(seal(recoveryKek, keys.master, aad("wrap", userId, "recovery"))),
            keyCheck = B64.enc(seal(keys.master, KEY_CHECK.toByteArray(Charsets.UTF_8), aad("check", userId))),
            wrappedPrivateKey = B64.enc(seal(subkey(keys.master, "private"), keys.privateKey.encoded, aad("private", userId))),
            publicKey = B64.enc(keys.publicKey.encoded)
        )
    }

    /** Re-wrap the master key under a new login password. */
    fun rewrapPassword(
        userId: String, keys: UserKeys, wrapped: WrappedUserKeys, password: String,
        iterations: Int = 310_000
    ): WrappedUserKeys {
        val salt = randomBytes(16)
        // copy keeps recoverySalt and recoveryIterations. The recovery wrap therefore stays valid
        // while only the password path changes.
        val kdf = wrapped.kdf.copy(salt = B64.enc(salt), iterations = iterations)
        val kek = Pbkdf2.derive(password.toByteArray(Charsets.UTF_8), salt, kdf.iterations)
        return wrapped.copy(
            kdf = kdf,
            wrappedByPassword = B64.enc(seal(kek, keys.master, aad("wrap", userId, "password")))
        )
    }

    fun unwrapWithPassword(userId: String, w: WrappedUserKeys, password: String): UserKeys {
        val kek = Pbkdf2.derive(password.toByteArray(Charsets.UTF_8), B64.dec(w.kdf.salt), w.kdf.iterations)
        val master = open(kek, B64.dec(w.wrappedByPassword), aad("wrap", userId, "password"))
        return finish(userId, w, master)
    }

    fun unwrapWithRecovery(userId: String, w: WrappedUserKeys, code: String): UserKeys {
        val normalized = normalizeRecoveryCode(code) ?: throw CryptoException("Recovery code format")
        val kek = Pbkdf2.derive(
            normalized.toByteArray(Charsets.UTF_8), B64.dec(w.kdf.recoverySalt), w.kdf.recoveryIterations
        )
        val master = open(kek, B64.dec(w.wrappedByRecovery), aad("wrap", userId, "recovery"))
        return finish(userId, w, master)
    }

    /**
     * Shared by both unlock paths. It checks the recovered master against keyCheck before
     * rebuilding the RSA pair from the sealed PKCS#8 private key and the stored X.509 public key.
     */
    private fun finish(userId: String, w: WrappedUserKeys, master: ByteArray): UserKeys {
        val check = open(master, B64.dec(w.keyCheck), aad("check", userId))
        if (!check.contentEquals(KEY_CHECK.toByteArray(Charsets.UTF_8))) {
            throw CryptoException("Key check failed")
        }
        val privBytes = open(subkey(master, "private"), B64.dec(w.wrappedPrivateKey), aad("private", userId))
        val kf = KeyFactory.getInstance("RSA")
        return UserKeys(
            master,
            kf.generatePrivate(PKCS8EncodedKeySpec(privBytes)),
            kf.generatePublic(X509EncodedKeySpec(B64.dec(w.publicKey)))
        )
    }

    // ---- device cache ---------------------------------------------------------

    @Serializable
    data class CachedKeys(val master: String, val privateKey: String, val publicKey: String)

    /**
     * Stores the master and private key as plain Base64 of their raw encodings.
     */
    fun cache(keys: UserKeys) = CachedKeys(
        B64.enc(keys.master), B64.enc(keys.privateKey.encoded), B64.enc(keys.publicKey.encoded)
    )

    /**
     * Rebuilds keys straight from the cached strings, without the key check that finish performs.
     */
    fun fromCache(c: CachedKeys): UserKeys {
        val kf = KeyFactory.getInstance("RSA")
        return UserKeys(
            B64.dec(c.master),
            kf.generatePrivate(PKCS8EncodedKeySpec(B64.dec(c.privateKey))),
            kf.generatePublic(X509EncodedKeySpec(B64.dec(c.publicKey)))
        )
    }

    // ---- household key (shared) -------------------------------------------------

    fun newHouseholdKey() = randomBytes(32)

    fun publicKeyOf(b64: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(B64.dec(b64)))

    fun wrapForMember(key: ByteArray, memberPublicKey: PublicKey): String {
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(Cipher.ENCRYPT_MODE, memberPublicKey, oaep)
        return B64.enc(rsa.doFinal(key))
    }

    /**
     * CryptoExceptions pass through unchanged. Any other failure, such as bad Base64, a wrong
     * private key or an OAEP padding error, is rethrown as a CryptoException. A successful decrypt
     * must also yield exactly 32 bytes, the size made by newHouseholdKey.
     */
    fun unwrapHouseholdKey(wrapped: String, privateKey: PrivateKey): ByteArray =
        try {
            val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
            rsa.init(Cipher.DECRYPT_MODE, privateKey, oaep)
            val k = rsa.doFinal(B64.dec(wrapped))
            if (k.size != 32) throw CryptoException("Bad household key")
            k
        } catch (e: CryptoException) {
            throw e
        } catch (e: Exception) {
            throw CryptoException("Household key could not be opened", e)
        }

    // ---- records / blobs / events -----------------------------------------------

    fun recordAad(recordId: String, kind: String, keyRef: String) =
        aad("rec", recordId, kind, keyRef)

    fun encryptRecord(key: ByteArray, recordId: String, kind: String, keyRef: String, json: String) =
        B64.enc(seal(key, json.toByteArray(Charsets.UTF_8), recordAad(recordId, kind, keyRef)))

    fun decryptRecord(key: ByteArray, recordId: String, kind: String, keyRef: String, ciphertext: String) =
        String(open(key, B64.dec(ciphertext), recordAad(recordId, kind, keyRef)), Charsets.UTF_8)

    /** An encrypted file: a one-line header naming the key the file was sealed under. */
    fun encryptBlob(key: ByteArray, recordId: String, blobId: String, keyRef: String, bytes: ByteArray): ByteArray {
        val header = "WOSF1|$keyRef\n".toByteArray(Charsets.UTF_8)
        return header + seal(key, bytes, aad("blob", recordId, blobId, keyRef))
    }

    /** The keyRef an encrypted file declares it was sealed under, or null if it isn't one. */
    fun blobKeyRef(blob: ByteArray): String? {
        val nl = blob.indexOf('\n'.code.toByte())
        // The header line must be between 1 and 40 bytes before the newline. This limits keyRef to
        // 34 characters. For example, keyRef "hh-7" gives "WOSF1|hh-7", so nl = 10.
        if (nl !in 1 until 41) return null
        val line = String(blob, 0, nl, Charsets.US_ASCII)
        if (!line.startsWith("WOSF1|")) return null
        return line.removePrefix("WOSF1|")
    }

    fun decryptBlob(key: ByteArray, recordId: String, blobId: String, blob: ByteArray): ByteArray {
        val keyRef = blobKeyRef(blob) ?: throw CryptoException("Not a PesaOS file")
        // Finds the same first newline that blobKeyRef accepted. The sealed bytes start right
        // after it.
        val nl = blob.indexOf('\n'.code.toByte())
        return open(key, blob.copyOfRange(nl + 1, blob.size), aad("blob", recordId, blobId, keyRef))
    }

    fun encryptEvent(key: ByteArray, householdId: String, text: String) =
        B64.enc(seal(key, text.toByteArray(Charsets.UTF_8), aad("event", householdId)))

    fun decryptEvent(key: ByteArray, householdId: String, enc: String) =
        String(open(key, B64.dec(enc), aad("event", householdId)), Charsets.UTF_8)

    /**
     * Produces 64 lowercase hex characters, two per digest byte.
     */
    fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
