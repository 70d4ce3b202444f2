/*
 * Records an item's sharing as a scope string plus household id, with the companion holding scope
 * values and building colon-joined keys.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import kotlinx.serialization.Serializable

/**
 * How an item is shared within a household.
 */
@Serializable
data class ShareInfo(
    val scope: String,
    val householdId: String,
    val sharedWith: List<String> = emptyList(),
) {
    /**
     * For example, key(CHILD, "h1") yields "child:h1".
     */
    companion object {
        /**
         * The constructor does not check scope against these values.
         */
        const val CHILD = "child"
        const val JOINT = "joint"
        const val NAMED = "named"

        // Builds a "kind:id" key.
        fun key(kind: String, id: String) = "$kind:$id"
    }
}
