/*
 * Lists the fixed grace periods a user can pick, each pairing a second count for
 * PinPolicy.locksOnReturn with a display label.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

/**
 * The grace-period choices for locking.
 *
 * [LockTimeout.seconds] is the grace in seconds. `IMMEDIATELY` means there is
 * none: any return from the background locks. The durations are counted from
 * the moment the app goes to the background.
 */
enum class LockTimeout(val seconds: Int, val label: String) {
    IMMEDIATELY(0, "Immediately"),
    ONE_MINUTE(60, "After 1 minute"),
    FIVE_MINUTES(300, "After 5 minutes"),
    FIFTEEN_MINUTES(900, "After 15 minutes");
}
