/*
 * Lists the kinds a toast notification can be tagged with.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class ToastKind { SUCCESS, INFO, WARNING, PAUSE, DELETE, SNOOZE, PARTIAL, ATTACH }
