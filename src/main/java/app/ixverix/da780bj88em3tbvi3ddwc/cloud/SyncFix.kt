/*
 * Lists the kinds of user action a sync problem can call for.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

enum class SyncFix { NONE, SIGN_IN, UNLOCK, RESOLVE, RETRY, STORAGE }
