/*
 * Supplies the body of each navigation destination as a composable lambda that receives the
 * AnimatedContentScope and the NavBackStackEntry for that destination. Most bodies ignore the
 * entry and show one screen. The detail, list and cloud-history bodies read one string argument
 * from the entry's arguments bundle and pass it on. Each lambda is held in a val of a singleton
 * object, so it is built once, when the object is first accessed, and the same instance is reused
 * in every composition.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import app.ixverix.da780bj88em3tbvi3ddwc.data.HoldingGroup
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.BillDetailScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.BillPaymentHistoryScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.BillsScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.BackupScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.CashFlowScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.CloudHistoryScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.CloudScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.ConflictsScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.GoalsScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.HoldingDetailScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.HoldingsListScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.HomeScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.HouseholdScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.InboxScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.NotificationSettingsScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.PlansScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.ProfileScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.ReceiptReviewScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.RecentlyDeletedScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.SettingsScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.SmsImportScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.TransactionsScreen
import app.ixverix.da780bj88em3tbvi3ddwc.ui.screens.WealthScreen

internal object ComposableSingletonsAppNavigationKt {
  /**
   * Like the other parameterless destinations, this one reads nothing from the back stack entry or
   * the animation scope, so no route argument ever reaches HomeScreen.
   */
  internal val homeLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    HomeScreen()
  }


  internal val billsLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    BillsScreen()
  }


  internal val wealthLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    WealthScreen()
  }


  internal val goalsLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    GoalsScreen()
  }


  /**
   * A missing arguments bundle and a missing "id" key both become "", so BillDetailScreen is still
   * called, with an empty id rather than null.
   */
  internal val billDetailLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val id = it.arguments?.getString("id") ?: ""

    BillDetailScreen(id)
  }


  /**
   * This uses the same fallback as the bill detail route: with no "id" argument, the call is
   * BillPaymentHistoryScreen(""), and navigation does not fail.
   */
  internal val billHistoryLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val id = it.arguments?.getString("id") ?: ""

    BillPaymentHistoryScreen(id)
  }


  internal val holdingsListLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    // A missing or unknown group falls back to ASSET
    val group = runCatching {
      // valueOf needs the exact, case-sensitive constant name, so "" or "asset" throws
      // IllegalArgumentException. The enclosing runCatching turns that exception into the ASSET
      // default.
      HoldingGroup.valueOf(it.arguments?.getString("group") ?: "")
    }.getOrDefault(HoldingGroup.ASSET)

    HoldingsListScreen(group)
  }


  /**
   * Holding ids follow the bill rule: an absent id becomes "", so this destination always renders
   * HoldingDetailScreen.
   */
  internal val holdingDetailLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val id = it.arguments?.getString("id") ?: ""

    HoldingDetailScreen(id)
  }


  internal val cashFlowLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    CashFlowScreen()
  }


  internal val profileLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProfileScreen()
  }


  internal val settingsLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SettingsScreen()
  }


  internal val inboxLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    InboxScreen()
  }


  internal val notificationSettingsLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    NotificationSettingsScreen()
  }


  internal val transactionsLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    TransactionsScreen()
  }


  internal val receiptReviewLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ReceiptReviewScreen()
  }


  internal val cloudLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    CloudScreen()
  }


  internal val householdLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    HouseholdScreen()
  }


  internal val conflictsLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ConflictsScreen()
  }


  internal val backupLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    BackupScreen()
  }


  internal val plansLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    PlansScreen()
  }


  internal val smsImportLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SmsImportScreen()
  }


  internal val recentlyDeletedLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    RecentlyDeletedScreen()
  }


  /**
   * Unlike the id routes, "rid" keeps its null. A missing bundle or key is passed through as null,
   * so CloudHistoryScreen can tell an absent rid from an empty one.
   */
  internal val cloudHistoryLambda: @Composable
      AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val rid = it.arguments?.getString("rid")

    CloudHistoryScreen(rid)
  }
}
