/*
 * Turns a PIN into a salted PBKDF2 hash and checks candidates against it. create stores the salt,
 * algorithm and iteration count on the PinRecord, so matches can rerun derive with identical
 * inputs later. validPin is a separate format check that create does not call.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import app.ixverix.da780bj88em3tbvi3ddwc.data.B64
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PinHasher {
    /**
     * Each PinRecord keeps its own count, so changing this leaves existing records verifiable.
     */
    const val ITERATIONS = 120_000

    private val random = SecureRandom()

    /**
     * Prefer PBKDF2 with HMAC-SHA256 from SDK 26 on; below that fall back to
     * the SHA-1 variant. The chosen algorithm is recorded on the [PinRecord]
     * so verification knows which one to run.
     */
    fun preferredAlgorithm(sdk: Int): String =
        if (sdk >= 26) "PBKDF2WithHmacSHA256" else "PBKDF2WithHmacSHA1"

    fun create(pin: String, algorithm: String, iterations: Int = ITERATIONS): PinRecord {
        // A fresh random 16-byte salt per call makes the same PIN hash differently in each record.
        val salt = ByteArray(16).also(random::nextBytes)
        return PinRecord(
            salt = B64.encode(salt),
            hash = derive(pin, salt, algorithm, iterations),
            algorithm = algorithm,
            iterations = iterations,
            pin.length,
        )
    }

    fun derive(pin: String, salt: ByteArray, algorithm: String, iterations: Int): String {
        // Requests a 256-bit key, so the encoded output always comes from 32 bytes.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
        return try {
            B64.encode(SecretKeyFactory.getInstance(algorithm).generateSecret(spec).encoded)
        } finally {
            // Wipes the PIN characters in the spec even when getInstance throws, for example on an
            // unsupported algorithm name.
            spec.clearPassword()
        }
    }

    /**
     * Constant-time comparison of the derived hash against the stored one.
     *
     * The comparison runs over every position before anything branches, so the
     * time taken does not reveal where the first difference sits. It is the same
     * property a plain string equality would fail on.
     */
    fun matches(pin: String, record: PinRecord): Boolean {
        val derived = derive(pin, B64.decode(record.salt), record.algorithm, record.iterations)
        // Only a length mismatch exits early; equal-length hashes always run the full loop.
        if (derived.length != record.hash.length) return false
        var diff = 0
        for (i in derived.indices) diff = diff or (derived[i].code xor record.hash[i].code)
        return diff == 0
    }

    /** Six to eight characters, digits only. */
    fun validPin(pin: String): Boolean =
        pin.length in 6..8 && pin.all(Char::isDigit)
}
