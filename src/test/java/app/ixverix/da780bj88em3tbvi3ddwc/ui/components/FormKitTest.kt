package app.ixverix.da780bj88em3tbvi3ddwc.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastKind
import app.ixverix.da780bj88em3tbvi3ddwc.data.ToastMessage
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.AppTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormKitTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun formSheetSavesWhatWasTyped() {
        var saved: String? = null
        rule.setContent {
            AppTheme {
                var name by remember { mutableStateOf("") }
                FormSheet("New goal", onDismiss = {}, canSave = name.isNotBlank(), onSave = { saved = name }) {
                    FormSection("Details") { item { FormTextField(name, { name = it }, "Goal name") } }
                }
            }
        }
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("School fees")
        rule.onNodeWithText("Save").assertIsEnabled().performClick()
        assertEquals("School fees", saved)
    }

    @Test
    fun toastHostShowsTheMessageThenDismissesIt() {
        var toast by mutableStateOf<ToastMessage?>(ToastMessage("Bill deleted", ToastKind.DELETE))
        rule.mainClock.autoAdvance = false
        rule.setContent { AppTheme { ToastHost(toast, onDismiss = { toast = null }) } }
        rule.onNodeWithText("Bill deleted").assertIsDisplayed()
        rule.mainClock.advanceTimeBy(3_500)
        rule.onNodeWithText("Bill deleted").assertDoesNotExist()
        assertNull(toast)
    }
}
