package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import java.security.PrivateKey
import java.security.PublicKey

/**
 * The key material for the signed-in account.
 */
class UserKeys(
    val master: ByteArray,
    val privateKey: PrivateKey,
    val publicKey: PublicKey,
) {
    /** The key derived from [master] for encrypting records. */
    val recordKey: ByteArray
        get() = SyncCrypto.subkey(master, "records")
}
