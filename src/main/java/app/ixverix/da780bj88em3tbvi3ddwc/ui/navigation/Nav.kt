/*
 * Switching tabs saves and restores each tab's back stack, while pushes only avoid duplicating the
 * destination already on top.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

// Wraps the NavHostController with the app's tab, push and back navigation.
class Nav(private val controller: NavHostController) {
    fun tab(tab: AppTab) = controller.navigate(tab.route) {
        // Popping to the start destination keeps repeated tab switches from stacking up on the
        // back stack.
        popUpTo(controller.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }

    fun push(route: String) = controller.navigate(route) {
        launchSingleTop = true
    }

    fun back() {
        controller.popBackStack()
    }
}
