/*
 * Serializable record of a hashed PIN with its salt, algorithm, iteration count and length.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import kotlinx.serialization.Serializable

@Serializable
data class PinRecord(
    val salt: String,
    val hash: String,
    val algorithm: String,
    val iterations: Int,
    val length: Int,
)
