package app.ixverix.da780bj88em3tbvi3ddwc.cloud

import kotlinx.serialization.Serializable

/** Keys kept on the device: the user's own keys and one key per household. */
@Serializable
data class KeyCache(
    val user: SyncCrypto.CachedKeys? = null,
    val household: Map<String, String> = emptyMap(),
)
