/*
 * Serializable record of a session string and file names; files defaults to empty, so decoding
 * accepts input without it.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import kotlinx.serialization.Serializable

@Serializable
data class CleanupMarker(val session: String, val files: List<String> = emptyList())
