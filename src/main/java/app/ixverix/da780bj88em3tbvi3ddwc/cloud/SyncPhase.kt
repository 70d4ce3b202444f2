/*
 * Lists the states the sync status can be in.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

enum class SyncPhase { OFF, NEEDS_SETUP, NEEDS_UNLOCK, SYNCING, SYNCED, OFFLINE, ATTENTION }
