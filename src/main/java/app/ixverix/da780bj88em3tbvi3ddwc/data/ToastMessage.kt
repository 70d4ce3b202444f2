/*
 * Holds a toast's text and kind, SUCCESS unless given, plus an id from newId().
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

data class ToastMessage(
    val message: String,
    val kind: ToastKind = ToastKind.SUCCESS,
    val id: String = newId(),
)
