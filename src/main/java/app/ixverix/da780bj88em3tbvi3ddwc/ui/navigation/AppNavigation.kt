/*
 * Builds the app's root: the appearance setting picks the theme, and the store's auth stage, lock
 * state, loaded account and onboarding flag collapse into one gate value that a crossfade turns
 * into a screen. The recovery and upgrade sheets sit on top of any gate but render only while
 * signed in and unlocked. The toast renders on every gate. MainShell owns the NavController,
 * exposes it and the store through composition locals, and turns one-shot inputs (bill deep link,
 * shared file, parsed SMS, plans request) into pushes. It hosts the route table and a bottom bar
 * that shows only on tab routes.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.TrackChanges
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.ixverix.da780bj88em3tbvi3ddwc.data.Appearance
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthStage
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanFeature
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.ToastHost
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.CodeScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.DocumentsScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.IntelligenceScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.LinkLegacyScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.LockScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.LockedFeatureScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.OnboardingScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.RecoveryScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.SessionExpiredScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.SetNewPasswordScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.SetupScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.UpgradeSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.AppTheme
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

/**
 * The `when` is exhaustive, so a new AppTab entry will not compile until it is given an icon here.
 */
private val AppTab.icon: ImageVector
    get() = when (this) {
        AppTab.HOME -> Icons.Rounded.Home
        AppTab.BILLS -> Icons.AutoMirrored.Rounded.ReceiptLong
        AppTab.WEALTH -> Icons.Rounded.PieChart
        AppTab.GOALS -> Icons.Rounded.TrackChanges
    }

/** The app's root: applies the user's appearance setting, gates on the auth stage,
 *  and renders the global sheets and toast. */
@Composable
fun AppNavigation(
    pendingBillID: String?,
    onBillHandled: () -> Unit,
    /** An inbound file shared from another app via the Android share sheet. */
    pendingShareUri: Uri? = null,
    onShareHandled: () -> Unit = {},
    store: WealthStore = viewModel(),
) {
    // Only SYSTEM follows the device setting; the result is the plain boolean handed to AppTheme
    // as darkTheme.
    val scheme = when (store.settings.appearance) {
        Appearance.SYSTEM -> isSystemInDarkTheme()
        Appearance.LIGHT -> false
        Appearance.DARK -> true
    }
    AppTheme(darkTheme = scheme) {
        // Every screen below, including MainShell through LocalStore.current, reads this same
        // store instance, so MainShell must stay inside this provider.
        CompositionLocalProvider(LocalStore provides store) {
        Box(Modifier.fillMaxSize()) {
            // Mirror the auth stage into the store.
            val auth = store.auth.stage
            // Keyed on the stage value, so syncAccount runs again each time the stage changes by
            // equality, and not on every recomposition.
            LaunchedEffect(auth) { syncAccount(store) }

            // Order matters inside SignedIn: the lock wins over everything. For example, a store
            // whose data.accountID differs from the signed-in accountID shows LOADING, not SETUP
            // or MAIN, until the two match.
            val gate = when (auth) {
                AuthStage.SignedOut -> Gate.SIGNED_OUT
                is AuthStage.AwaitingCode -> Gate.CODE
                is AuthStage.SetNewPassword -> Gate.NEW_PASSWORD
                is AuthStage.LinkLegacy -> Gate.LINK_LEGACY
                is AuthStage.SessionExpired -> Gate.SESSION_EXPIRED
                is AuthStage.SignedIn -> when {
                    store.lock.locked -> Gate.LOCKED
                    store.data.accountID != auth.accountID -> Gate.LOADING
                    !store.settings.hasOnboarded -> Gate.SETUP
                    else -> Gate.MAIN
                }
            }
            // The crossfade is keyed on the gate enum, so a new stage object of the same kind does
            // not fade. The content re-reads store.auth.stage to get the current instance.
            Crossfade(targetState = gate, label = "gate") { g ->
                when (g) {
                    Gate.SIGNED_OUT -> OnboardingScreen()
                    // The safe cast matters because an outgoing gate stays composed during the
                    // fade after the stage has already moved on. The cast then yields null and
                    // draws nothing instead of throwing.
                    Gate.CODE -> (store.auth.stage as? AuthStage.AwaitingCode)?.let { CodeScreen(it) }
                    Gate.NEW_PASSWORD -> (store.auth.stage as? AuthStage.SetNewPassword)?.let { SetNewPasswordScreen(it) }
                    Gate.LINK_LEGACY -> (store.auth.stage as? AuthStage.LinkLegacy)?.let { LinkLegacyScreen(it) }
                    Gate.SESSION_EXPIRED -> (store.auth.stage as? AuthStage.SessionExpired)?.let { SessionExpiredScreen(it) }
                    Gate.LOCKED -> LockScreen()
                    Gate.SETUP -> SetupScreen()
                    // LOADING is just an empty canvas-coloured surface with no indicator.
                    Gate.LOADING -> Box(Modifier.fillMaxSize().background(W.c.canvas))
                    // The pending deep-link and share values pass through untouched; only
                    // MainShell consumes them.
                    Gate.MAIN -> MainShell(pendingBillID, onBillHandled, pendingShareUri, onShareHandled)
                }
            }

            // Global sheets and toast.
            store.recovery?.let { recovery ->
                if (auth is AuthStage.SignedIn && !store.lock.locked) {
                    // store.recovery is not cleared when the app locks, so the sheet is hidden on
                    // the lock screen and reappears after unlock.
                    RecoveryScreen(recovery, onRetry = { store.retryRecovery() },
                        onContinue = { store.dismissRecovery() })
                }
            }
            store.upgradeReason?.let { reason ->
                if (auth is AuthStage.SignedIn && !store.lock.locked) {
                    // Dismissing clears upgradeReason directly, which removes the sheet on the
                    // next recomposition.
                    UpgradeSheet(reason, onDismiss = { store.upgradeReason = null })
                }
            }
            // The toast is the last child of the Box, so it draws above the gates and sheets. It
            // is not gated on auth or lock.
            ToastHost(store.toast, onDismiss = { store.toast = null },
                modifier = Modifier.align(Alignment.TopCenter))
        }
        }
    }
}

/**
 * Each LaunchedEffect below is keyed on its input, so it fires once per new value and exits early
 * when there is nothing pending.
 */
@Composable
private fun MainShell(
    pendingBillID: String?,
    onBillHandled: () -> Unit,
    pendingShareUri: Uri?,
    onShareHandled: () -> Unit,
) {
    val store = LocalStore.current
    val navController = rememberNavController()
    // A Nav wrapper is created once per controller, so callbacks that capture `nav` stay valid
    // across recompositions.
    val nav = remember(navController) { Nav(navController) }
    val backStack by navController.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // `tab` is null on any non-tab route, which hides the bottom bar and leaves no item selected.
    val tab = AppTab.entries.firstOrNull { it.route == route }
    val c = W.c

    // Notification-tap deep link → resolve the bill, then link to it.
    LaunchedEffect(pendingBillID) {
        // An unknown bill ID causes no navigation, yet onBillHandled still runs, so the pending ID
        // is reported handled either way.
        val billID = pendingBillID ?: return@LaunchedEffect
        if (store.bill(billID) != null) nav.push(Routes.bill(billID))
        onBillHandled()
    }
    // Inbound shared file → start the receipt import, then open the receipt screen.
    LaunchedEffect(pendingShareUri) {
        // The share is reported handled before the import starts. Opening "receipt" is left to the
        // callback given to beginReceiptImport.
        val uri = pendingShareUri ?: return@LaunchedEffect
        onShareHandled()
        store.beginReceiptImport(uri, null) { nav.push("receipt") }
    }
    // Parsed SMS → Import Review, wherever the user is.
    LaunchedEffect(store.smsPendingText != null) {
        // The key is presence, not the text, so replacing one pending text with another does not
        // push again. The route check stops smsImport from being stacked on itself.
        if (store.smsPendingText != null && route != "smsImport") nav.push("smsImport")
    }
    // The plans screen was requested — push Plans once.
    LaunchedEffect(store.plansRequested) {
        if (store.plansRequested) {
            // The flag is reset before pushing. The resulting key change relaunches the effect
            // with false, which does nothing, so each request yields exactly one push.
            store.plansRequested = false
            nav.push("plans")
        }
    }
    CompositionLocalProvider(LocalNav provides nav) {
    Column(Modifier.fillMaxSize()) {
        // By default a pushed screen fades in while sliding from one sixth of the width, and a
        // popped screen fades and slides back out the same way. The four tab routes override this
        // with plain fades.
        NavHost(
            navController = navController,
            startDestination = AppTab.HOME.route,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            enterTransition = { fadeIn() + slideInHorizontally(initialOffsetX = { it / 6 }) },
            exitTransition = { fadeOut() },
            popEnterTransition = { fadeIn() },
            popExitTransition = { fadeOut() + slideOutHorizontally(targetOffsetX = { it / 6 }) },
        ) {
            composable(AppTab.HOME.route, enterTransition = { fadeIn() }, exitTransition = { fadeOut() }, content = ComposableSingletonsAppNavigationKt.homeLambda)
            composable(AppTab.BILLS.route, enterTransition = { fadeIn() }, exitTransition = { fadeOut() }, content = ComposableSingletonsAppNavigationKt.billsLambda)
            composable(AppTab.WEALTH.route, enterTransition = { fadeIn() }, exitTransition = { fadeOut() }, content = ComposableSingletonsAppNavigationKt.wealthLambda)
            composable(AppTab.GOALS.route, enterTransition = { fadeIn() }, exitTransition = { fadeOut() }, content = ComposableSingletonsAppNavigationKt.goalsLambda)

            // These path arguments are typed as strings. The table's bodies read them from the back
            // stack entry and pass them on to the screens.
            composable("bill/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType }), content = ComposableSingletonsAppNavigationKt.billDetailLambda)
            composable("billHistory/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType }), content = ComposableSingletonsAppNavigationKt.billHistoryLambda)
            composable("holdings/{group}", arguments = listOf(navArgument("group") { type = NavType.StringType }), content = ComposableSingletonsAppNavigationKt.holdingsListLambda)
            composable("holding/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType }), content = ComposableSingletonsAppNavigationKt.holdingDetailLambda)
            composable("cashFlow", content = ComposableSingletonsAppNavigationKt.cashFlowLambda)
            // Feature-gated routes: a locked plan sees the upgrade card, unless
            // documents already exist.
            composable("documents") {
                // The check runs on each composition of the route. A plan without DOCUMENTS but
                // with, say, two existing documents still opens DocumentsScreen. With zero
                // documents, it shows the locked card, whose action pops back.
                if (store.has(PlanFeature.DOCUMENTS) ||
                    store.documents.isNotEmpty()) DocumentsScreen()
                else LockedFeatureScreen(PlanFeature.DOCUMENTS) { nav.back() }
            }
            composable("intelligence") {
                // Insights has no existing-data exception: without the feature, the locked card is
                // always shown.
                if (store.has(PlanFeature.INSIGHTS)) IntelligenceScreen()
                else LockedFeatureScreen(PlanFeature.INSIGHTS) { nav.back() }
            }
            composable("profile", content = ComposableSingletonsAppNavigationKt.profileLambda)
            composable("settings", content = ComposableSingletonsAppNavigationKt.settingsLambda)
            composable("inbox", content = ComposableSingletonsAppNavigationKt.inboxLambda)
            composable("notifications", content = ComposableSingletonsAppNavigationKt.notificationSettingsLambda)
            composable("transactions", content = ComposableSingletonsAppNavigationKt.transactionsLambda)
            composable("receipt", content = ComposableSingletonsAppNavigationKt.receiptReviewLambda)
            composable("cloud", content = ComposableSingletonsAppNavigationKt.cloudLambda)
            composable("household", content = ComposableSingletonsAppNavigationKt.householdLambda)
            composable("conflicts", content = ComposableSingletonsAppNavigationKt.conflictsLambda)
            composable("backup", content = ComposableSingletonsAppNavigationKt.backupLambda)
            composable("plans", content = ComposableSingletonsAppNavigationKt.plansLambda)
            composable("smsImport", content = ComposableSingletonsAppNavigationKt.smsImportLambda)
            composable("recentlyDeleted", content = ComposableSingletonsAppNavigationKt.recentlyDeletedLambda)
            // "rid" is an optional query argument. Navigating to plain "cloudHistory" gives it the
            // null default instead of failing to match.
            composable("cloudHistory?rid={rid}", arguments = listOf(
                navArgument("rid") { type = NavType.StringType; nullable = true; defaultValue = null }
            ), content = ComposableSingletonsAppNavigationKt.cloudHistoryLambda)
        }

        // Bottom tab bar (hidden on non-tab routes).
        AnimatedVisibility(
            visible = tab != null,
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        ) {
            // The divider and bar enter and leave as one unit, sliding by their own full height so
            // they tuck below the screen edge.
            Column {
                HorizontalDivider(thickness = 1.dp, color = c.hairline)
                // The 1 dp hairline above provides the separation from content, while the
                // container uses the canvas colour with no tonal elevation.
                NavigationBar(containerColor = c.canvas, tonalElevation = 0.dp) {
                    for (t in AppTab.entries) {
                        // Tapping the tab that is already selected does nothing. Other taps go
                        // through nav.tab rather than a plain push.
                        NavigationBarItem(
                            selected = tab == t,
                            onClick = { if (tab != t) nav.tab(t) },
                            icon = { Icon(t.icon, contentDescription = null) },
                            label = { Text(t.label, style = WType.tiny) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Brand.emerald,
                                selectedTextColor = Brand.emerald,
                                indicatorColor = Brand.emerald.copy(alpha = 0.16f),
                                unselectedIconColor = c.secondary,
                                unselectedTextColor = c.secondary,
                            ),
                        )
                    }
                }
            }
        }
    }
    }
}
