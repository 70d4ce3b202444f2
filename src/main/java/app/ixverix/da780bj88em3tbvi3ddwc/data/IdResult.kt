/*
 * Result of an identity call: a value, or an IdError as Fail.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

sealed interface IdResult<out T> {
    data class Ok<T>(val value: T) : IdResult<T>
    data class Fail(val error: IdError) : IdResult<Nothing>
}
