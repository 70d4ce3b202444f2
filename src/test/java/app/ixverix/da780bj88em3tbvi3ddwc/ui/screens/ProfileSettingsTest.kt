/*
 * Tests ProfileScreen and SettingsScreen on a store from signedInStore. Controls are found by
 * their visible text, and fields by position or by the label beside them. Each test checks the
 * effect in the store: the lock's PIN, a dated exchange rate used by converted totals, signing out
 * with the account password, and settings that a second WealthStore on the same app reads back.
 * Each test sets content once through show; the settings test hides the screen through its own
 * state so that closing the screen runs.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import app.ixverix.da780bj88em3tbvi3ddwc.data.Appearance
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthStage
import app.ixverix.da780bj88em3tbvi3ddwc.data.Bill
import app.ixverix.da780bj88em3tbvi3ddwc.data.BillCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.CurrencyCode
import app.ixverix.da780bj88em3tbvi3ddwc.data.DateUtil
import app.ixverix.da780bj88em3tbvi3ddwc.data.Recurrence
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.data.bd
import app.ixverix.da780bj88em3tbvi3ddwc.signedInStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.Nav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.AppTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ProfileScreen and SettingsScreen on a store signed in through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
    @get:Rule val rule = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var store: WealthStore

    @Before
    fun setUp() {
        // The password is kept because the sign-out test must type it to remove local data.
        store = signedInStore("Wanjiru Kamau", PASSWORD)
    }

    private fun show(screen: @Composable () -> Unit) = rule.setContent {
        val nav = Nav(rememberNavController())
        AppTheme { CompositionLocalProvider(LocalStore provides store, LocalNav provides nav, content = screen) }
    }

    /** The kit's text field whose placeholder reads [label]. */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasAnySibling(hasText(label)))

    @Test
    fun settingAPinConfiguresTheLock() {
        show { ProfileScreen() }
        // Scrolled to first because the entry sits below the screen's first view.
        rule.onNodeWithText("Set a PIN").performScrollTo().performClick()
        // The name field, then the sheet's two.
        val pins = rule.onAllNodes(hasSetTextAction())
        pins[1].performTextInput("482913")
        // Save stays disabled until the confirmation matches the first PIN, and becomes enabled
        // once it does.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        pins[2].performTextInput("482913")
        rule.onNodeWithText("Save").assertIsEnabled().performClick()
        // Saving a PIN both stores it and turns the lock on.
        assertTrue(store.lock.config.pin != null && store.lock.config.enabled)
        rule.onNodeWithText("Change PIN").assertExists()
    }

    @Test
    fun aDatedRateIsUsedByConvertedTotals() {
        // A 10 USD bill, so its total depends on the USD to KES rate.
        store.addBill(Bill(name = "Netflix", provider = "Netflix", category = BillCategory.STREAMING, amount = bd(10),
            currency = CurrencyCode.USD, recurrence = Recurrence.monthly, anchorDate = DateUtil.now()))
        show { ProfileScreen() }
        rule.onNodeWithText("No rate").performScrollTo().performClick()
        // At 129.5 KES per USD, 10 × 129.5 = 1,295 KES. compareTo is used because BigDecimal
        // equals also compares scale.
        field("Value in KES").performTextInput("129.5")
        rule.onNodeWithText("Save").performClick()
        val total = store.total(store.bills.map { it.amount to it.currency })
        assertEquals(0, bd(1295).compareTo(total.total))
        // The total reports the date of the rate it used, which is the date stored for the USD
        // pair.
        assertEquals(store.pairDate(CurrencyCode.USD), total.oldestRateDate)
        rule.onNodeWithText("Rate from", substring = true).assertExists()
    }

    @Test
    fun signingOutAndRemovingTheCopyNeedsThePassword() {
        show { ProfileScreen() }
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.onNodeWithText("Remove from this phone").performClick()
        // The password field is the text field inside the dialog, which keeps it apart from the
        // profile's own fields.
        val password = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        password.performTextInput("not-my-password")
        rule.onNodeWithText("Remove").performClick()
        // The wrong password shows an error and leaves the account signed in.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("don't match", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(store.auth.stage is AuthStage.SignedIn)
        password.performTextClearance()
        password.performTextInput(PASSWORD)
        rule.onNodeWithText("Remove").performClick()
        rule.waitUntil(20_000) { store.auth.stage is AuthStage.SignedOut }
        // Once signed out, none of the store's "wealthos-" files remain in filesDir.
        assertTrue(app.filesDir.listFiles()!!.none { it.name.startsWith("wealthos-") })
    }

    @Test
    fun appearanceAndBudgetAreSaved() {
        // Starts from SYSTEM so that tapping Dark is a real change.
        store.updateSettings { it.copy(appearance = Appearance.SYSTEM) }
        var open by mutableStateOf(true)
        // Setting open to false removes SettingsScreen from composition, and that closing is what
        // saves the budget.
        show { if (open) SettingsScreen() }
        rule.onNodeWithText("Dark").performClick()
        field("Budget").performScrollTo().performTextInput("45000")
        // The budget is saved when the screen closes.
        assertEquals(0, store.settings.monthlyBudget.signum())
        open = false
        rule.waitForIdle()
        // A new WealthStore on the same app must read both values back, which shows they were
        // saved and not only held by the first store.
        val reopened = WealthStore(app).settings
        assertEquals(Appearance.DARK, reopened.appearance)
        assertEquals(0, bd(45_000).compareTo(reopened.monthlyBudget))
    }

    private companion object {
        const val PASSWORD = "secret123"
    }
}
