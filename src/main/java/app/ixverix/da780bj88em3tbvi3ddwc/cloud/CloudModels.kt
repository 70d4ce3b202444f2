/*
 * map transforms only Ok values and passes Fail through unchanged. okOrNull unwraps Ok and gives
 * null on Fail.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/** [map]/[okOrNull] — tiny helpers over [CloudResult]. */
inline fun <T, R> CloudResult<T>.map(f: (T) -> R): CloudResult<R> = when (this) {
    is CloudResult.Ok   -> CloudResult.Ok(f(value))
    is CloudResult.Fail -> this
}
fun <T> CloudResult<T>.okOrNull(): T? = (this as? CloudResult.Ok)?.value
