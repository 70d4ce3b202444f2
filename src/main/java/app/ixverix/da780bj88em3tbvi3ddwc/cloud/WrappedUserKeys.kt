package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

/**
 * Key envelope: the key wrapped by password and by recovery, plus a keyCheck,
 * a wrapped private key, and the public key.
 */
@Serializable
data class WrappedUserKeys(
    val wrappedByPassword: String,
    val wrappedByRecovery: String,
    val kdf: KdfParams,
    val keyCheck: String,
    val wrappedPrivateKey: String,
    val publicKey: String,
)
