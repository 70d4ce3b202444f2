/*
 * Enumerates the nine gate states, running from SIGNED_OUT through LOADING to MAIN.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation

internal enum class Gate { SIGNED_OUT, CODE, NEW_PASSWORD, LINK_LEGACY, SESSION_EXPIRED, LOCKED, SETUP, LOADING, MAIN }
