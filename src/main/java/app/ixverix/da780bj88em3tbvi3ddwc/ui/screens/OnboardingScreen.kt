/*
 * The signed-out screen: a short intro pager, then one form that signs in, creates an account or
 * asks for a password-reset code through the store's AuthManager. Each call's failure shows under
 * the fields; a success moves the auth stage, and the gate in AppNavigation shows the next screen.
 * AuthScaffold and runAuth are shared by the other sign-in screens.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthResult
import app.ixverix.da780bj88em3tbvi3ddwc.data.AuthValidation
import app.ixverix.da780bj88em3tbvi3ddwc.data.DialCodes
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.AppBackground
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.BrandMark
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormNote
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.IconTile
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Segmented
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Wordmark
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The pager's page count, the last-page check and the Skip target all come from this list's size.
 * With three pages the indices are 0 to 2, and page 2 is the last one.
 */
private val introPages = listOf(
    IntroPage(Icons.AutoMirrored.Rounded.ReceiptLong, "Every bill in one place",
        "See what's due, get reminded in time and record each payment.", Brand.emerald),
    IntroPage(Icons.Rounded.PieChart, "Know where your money goes",
        "Budgets, spending and net worth, in the currency you choose.", Brand.blue),
    IntroPage(Icons.Rounded.Lock, "Private to you",
        "Your records are encrypted on this phone and when they sync.", Brand.violet),
)

/**
 * RESET hides the sign-in/create switch and the password field, and asks only for an email.
 */
private enum class AuthMode { SIGN_IN, SIGN_UP, RESET }

/**
 * The intro flag uses rememberSaveable, so rotating the phone does not bring the intro back. "Get
 * started" sets it to false, and the forms then replace the pager.
 */
@Composable
fun OnboardingScreen() {
    var intro by rememberSaveable { mutableStateOf(true) }
    if (intro) IntroPager { intro = false } else AuthForms()
}

@Composable
private fun IntroPager(onDone: () -> Unit) {
    val c = W.c
    val pager = rememberPagerState { introPages.size }
    val scope = rememberCoroutineScope()
    // This is recomputed on each recomposition from the pager's current page. With three pages it
    // is true only on index 2, which hides Skip and relabels the button "Get started".
    val last = pager.currentPage == introPages.lastIndex
    AppBackground {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Wordmark()
                Spacer(Modifier.weight(1f))
                // Skip is shown only before the last page, and it scrolls straight to that page.
                // It does not finish the intro, so the user still taps "Get started" there.
                if (!last) TextButton({ scope.launch { ScrollToLastPage(pager, introPages.size)(this) } }) {
                    Text("Skip", style = WType.subStrong, color = c.secondary)
                }
            }
            // weight(1f) lets the pager fill the space between the header row and the button.
            HorizontalPager(pager, Modifier.weight(1f)) { index ->
                val page = introPages[index]
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    IconTile(page.icon, page.tint, 88.dp)
                    Text(page.title, style = WType.title2, color = c.text, textAlign = TextAlign.Center)
                    Text(page.body, style = WType.body, color = c.secondary, textAlign = TextAlign.Center)
                }
            }
            PrimaryButton(if (last) "Get started" else "Next", Modifier.fillMaxWidth()) {
                // On the last page the button finishes the intro; on any other page it scrolls one
                // page on from the current page.
                if (last) onDone() else scope.launch { ScrollToNextPage(pager, pager.currentPage)(this) }
            }
        }
    }
}

@Composable
private fun AuthForms() {
    val c = W.c
    val auth = LocalStore.current.auth
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    // Mode, name, email and phone survive recreation. The dial code and password use plain
    // remember, so the dial code falls back to the first entry in DialCodes and the password is
    // never put in saved state.
    var mode by rememberSaveable { mutableStateOf(AuthMode.SIGN_IN) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var dial by remember { mutableStateOf(DialCodes.first()) }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Every primary button uses this. If accounts aren't configured, none can be tapped and the
    // note at the bottom explains why.
    val ready = auth.configured && !auth.busy
    // Changing mode clears the shown failure so one mode's error doesn't appear in another. The
    // typed fields are kept across modes.
    fun switchTo(next: AuthMode) { mode = next; error.value = null }

    val title = when (mode) {
        AuthMode.SIGN_IN -> "Welcome back"
        AuthMode.SIGN_UP -> "Create your account"
        AuthMode.RESET -> "Reset your password"
    }
    AuthScaffold(title, if (mode == AuthMode.RESET) "We'll email you a code to set a new password." else null, auth.busy) {
        if (mode != AuthMode.RESET) {
            // The switch offers only sign-in and sign-up. RESET is entered through "Forgot
            // password?" and left through "Back to sign in".
            Segmented(listOf(AuthMode.SIGN_IN, AuthMode.SIGN_UP), mode,
                { if (it == AuthMode.SIGN_IN) "Sign in" else "Create account" }, onSelect = ::switchTo)
        }
        FormSection(error = error.value) {
            // The fields by mode are: sign-in asks for email-or-phone and password; sign-up asks
            // for name, email, country code, phone and password; reset asks for email only.
            if (mode == AuthMode.SIGN_UP) item { FormTextField(name, { name = it }, "Full name") }
            item {
                // In sign-in this one field takes either an email or a phone number, and the text
                // is passed to auth.signIn as typed.
                FormTextField(email, { email = it }, if (mode == AuthMode.SIGN_IN) "Email or phone" else "Email",
                    keyboardType = KeyboardType.Email)
            }
            if (mode == AuthMode.SIGN_UP) {
                item { FormPicker("Country code", DialCodes, dial, { "${it.flag} ${it.code}" }, onSelect = { dial = it }) }
                item { FormTextField(phone, { phone = it }, "Phone number", keyboardType = KeyboardType.Phone) }
            }
            if (mode != AuthMode.RESET) item { FormTextField(password, { password = it }, "Password", password = true) }
        }
        // The rule rows are display only, because the create button depends only on ready. For
        // example, "password" ticks the length rule but not the letters-and-numbers rule, while
        // "abc12345" ticks both.
        if (mode == AuthMode.SIGN_UP) {
            PasswordRule("At least 8 characters", password.length >= 8,
                ComposableSingletonsOnboardingScreenKt.lengthRuleIconLambda)
            PasswordRule("Letters and numbers", password.any(Char::isLetter) && password.any(Char::isDigit),
                ComposableSingletonsOnboardingScreenKt.lettersAndNumbersRuleIconLambda)
        }
        when (mode) {
            AuthMode.SIGN_IN -> {
                PrimaryButton("Sign in", Modifier.fillMaxWidth(), enabled = ready) {
                    scope.runAuth(error) { auth.signIn(email, password) }
                }
                TextButton({ switchTo(AuthMode.RESET) }) { Text("Forgot password?", style = WType.subStrong, color = c.link) }
            }
            AuthMode.SIGN_UP -> PrimaryButton("Create account", Modifier.fillMaxWidth(), enabled = ready) {
                // Before the phone goes to signUp, AuthValidation.e164 joins it with the chosen
                // dial code.
                scope.runAuth(error) { auth.signUp(name, email, AuthValidation.e164(dial, phone), password) }
            }
            AuthMode.RESET -> {
                PrimaryButton("Send code", Modifier.fillMaxWidth(), enabled = ready) {
                    // A reset request sends only the email field, which is the same value the
                    // sign-in form used.
                    scope.runAuth(error) { auth.requestPasswordReset(email) }
                }
                SecondaryButton("Back to sign in", Modifier.fillMaxWidth()) { switchTo(AuthMode.SIGN_IN) }
            }
        }
        if (!auth.configured) FormNote("Accounts aren't set up in this version of the app, so signing in isn't available.")
    }
}

/** One of AuthValidation.password's rules, ticked once the typed password meets it. */
@Composable
private fun PasswordRule(text: String, met: Boolean, tick: @Composable () -> Unit) {
    val c = W.c
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (met) tick() else Icon(Icons.Rounded.RadioButtonUnchecked, null, tint = c.secondary)
        Text(text, style = WType.foot, color = if (met) c.text else c.secondary)
    }
}

/** The sign-in screens' page: brand mark, title and subtitle, a bar while [busy], then the content. */
@Composable
internal fun AuthScaffold(title: String, subtitle: String?, busy: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val c = W.c
    AppBackground {
        // imePadding together with verticalScroll keeps the lower fields and buttons reachable
        // while the keyboard is open.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            BrandMark(56.dp)
            // The heading semantics let screen readers jump to the title.
            Text(title, Modifier.semantics { heading() }, style = WType.title2, color = c.text)
            if (subtitle != null) Text(subtitle, style = WType.sub, color = c.secondary)
            // The progress bar sits between the subtitle and the content, so the form moves down
            // while a call runs.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand.emerald)
            content()
        }
    }
}

/** Runs one auth call and shows its failure in [error]; success moves the stage, which moves the gate. */
internal fun CoroutineScope.runAuth(error: MutableState<String?>, call: suspend () -> AuthResult) {
    // The call runs in the caller's scope; callers here pass rememberCoroutineScope, which is
    // cancelled when the screen leaves composition. Any result other than AuthResult.Failed sets
    // error to null, which clears the previous message.
    launch { error.value = (call() as? AuthResult.Failed)?.message }
}
