/*
 * Wraps a BackupError in an exception whose message is the error's name.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

class BackupException(val error: BackupError) : Exception(error.name)
