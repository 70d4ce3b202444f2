/*
 * A suspending wrapper that runs the open function on the wrapped keys and returns its pair
 * unchanged.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

private class UnlockWith(
    private val open: (WrappedUserKeys) -> Pair<UserKeys, WrappedUserKeys>,
    private val keys: WrappedUserKeys,
) {
    suspend operator fun invoke(): Pair<UserKeys, WrappedUserKeys> = open(keys)
}
