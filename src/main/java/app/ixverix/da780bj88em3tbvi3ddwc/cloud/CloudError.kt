/*
 * Lists the failure categories that cloud operations can report.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.cloud

enum class CloudError {
    OFFLINE, AUTH, FORBIDDEN, NOT_FOUND, CONFLICT, RULE, SERVER, NOT_CONFIGURED, TOO_LARGE,
    STORAGE_FULL
}
