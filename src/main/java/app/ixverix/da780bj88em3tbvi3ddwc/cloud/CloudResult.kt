/*
 * Fail extends CloudResult<Nothing>, so one Fail fits every CloudResult<T>. Its code defaults to
 * empty.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

/** The uniform outcome of every backend call — typed instead of raised. */
sealed interface CloudResult<out T> {
    data class Ok<T>(val value: T) : CloudResult<T>
    data class Fail(val error: CloudError, val code: String = "") : CloudResult<Nothing>
}
