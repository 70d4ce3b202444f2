/*
 * Labels and short help texts for the four audiences an item can be shared with.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

enum class ShareMode(val label: String, val help: String) {
    PERSONAL("Personal", "Only you"),
    JOINT("Joint", "Everyone in the household"),
    CHILD("Children", "Owner, Admins and Editors"),
    NAMED("Named members", "Only the people you pick"),
}
