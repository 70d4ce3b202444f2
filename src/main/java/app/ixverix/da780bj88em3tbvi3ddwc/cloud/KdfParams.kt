/*
 * Holds the PBKDF2-SHA256 settings kept with synced data: iteration counts and salts for the
 * password and the recovery key, with defaults from the constants below.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

/** Key derivation parameters for the password and the recovery key. */
@Serializable
data class KdfParams(
    val alg: String = "pbkdf2-sha256",
    val iterations: Int = PASSWORD_ITERATIONS,
    val salt: String,
    val recoveryIterations: Int = RECOVERY_ITERATIONS,
    val recoverySalt: String,
) {
    companion object {
        const val PASSWORD_ITERATIONS = 310_000
        const val RECOVERY_ITERATIONS = 20_000
    }
}
