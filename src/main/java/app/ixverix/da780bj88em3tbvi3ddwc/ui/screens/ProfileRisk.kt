/*
 * Enumerates the risky profile actions, from SYSTEM_OFF to CLEAR_VAULT, as distinct cases.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

internal enum class ProfileRisk { SYSTEM_OFF, PIN_OFF, PIN_CHANGE, CLEAR_VAULT }
