/*
 * Theme choice: follow the system, or force light or dark.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

enum class Appearance(val label: String) {
    SYSTEM("System"), LIGHT("Light"), DARK("Dark"),
}
