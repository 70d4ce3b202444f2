/*
 * Two-value enum that separates signup codes from recovery codes and carries no other data.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class CodePurpose { SIGNUP, RECOVERY }
