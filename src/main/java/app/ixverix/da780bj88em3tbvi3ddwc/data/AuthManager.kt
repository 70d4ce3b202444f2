/*
 * Holds the app's sign-in state as Compose-observable properties and runs every auth flow against
 * an identity provider: sign-up, sign-in, code confirmation, password reset, reauthentication,
 * deletion and sign-out. Each suspend entry point runs inside working, which raises busy,
 * validates input, calls the provider, and on success passes the provider session to establish,
 * which stores it and moves stage. stage acts as a state machine: verifyCode, resendCode,
 * continueAfterLink, setNewPassword and confirmLegacyPassword only act when stage holds their
 * matching variant, so calls must follow the order the stage sets. Old local account records are
 * loaded from a file and matched by email, so a session can carry a pendingLegacyID until
 * markLinked records the link. Token refresh and queued server-side revocations are separate calls
 * made outside the sign-in flows.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.ixverix.da780bj88em3tbvi3ddwc.security.KeystoreKeyProvider
import app.ixverix.da780bj88em3tbvi3ddwc.security.SealedCodec
import app.ixverix.da780bj88em3tbvi3ddwc.security.SecurityEventKind
import app.ixverix.da780bj88em3tbvi3ddwc.security.SessionStore
import app.ixverix.da780bj88em3tbvi3ddwc.security.StoredSession
import app.ixverix.da780bj88em3tbvi3ddwc.security.TextCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Sign-in state for the app: the provider session, confirmation codes, password reset, and linking
 * of old local account records to a provider account.
 */
class AuthManager(
    private val authDir: File,
    private val sessions: SessionStore,
    internal val provider: IdentityProvider = SupabaseIdentity(),
    internal val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Local records for the old sign-in, kept so they can be matched and linked. */
    private val legacyStore = AccountsFile(authDir)
    // Loaded once at construction and written back through persistLegacy; because it is Compose
    // state, replacing the list (as markLinked does) notifies observers.
    var accounts by mutableStateOf(legacyStore.load())
        private set

    // A failing session store gives null instead of throwing, so construction always succeeds and
    // the manager simply starts signed out.
    private var session: StoredSession? = runCatching { sessions.load() }.getOrNull()
    // The starting stage follows the restored session: SignedIn with its userId when one was
    // stored, otherwise SignedOut.
    var stage by mutableStateOf<AuthStage>(
        session?.let { AuthStage.SignedIn(it.userId) } ?: AuthStage.SignedOut,
    )
        internal set

    // True while any working block runs; it is reset in a finally, so failures and early returns
    // still clear it.
    var busy by mutableStateOf(false)
        private set

    /** Epoch millis after which resending a code is allowed again. */
    var resendAvailableAt by mutableLongStateOf(0L)
        internal set

    /** Bumped whenever the session changes, so derived reads notice. */
    private var profileVersion by mutableLongStateOf(0L)

    // Mirrors the provider's own flag; nothing here checks it before calling the provider.
    val configured: Boolean get() = provider.configured

    /** Who is signed in, as the rest of the app sees them. Null when nobody is. */
    val currentAccount: AccountProfile? get() {
        // session is a plain field that Compose cannot observe, so this read of the counter
        // registers the dependency; every writer of session bumps profileVersion.
        profileVersion // subscribe to changes
        val s = session ?: return null
        // A new AccountProfile is built on every read from the stored email, name and phone.
        return AccountProfile(s.userId, s.email, s.fullName, s.phone)
    }

    /** The account id this session should be linked to locally, if migration is in progress. */
    val pendingLegacyID: String? get() = session?.pendingLegacyID

    // Returns whatever token is stored; reading it does not refresh it, refreshIfNeeded does that.
    val accessToken: String? get() = session?.accessToken

    // Rounds the remaining wait up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, 1
    // ms left gives 1, and once now passes resendAvailableAt the result is clamped to 0.
    fun secondsUntilResend(now: Long = clock()): Int =
        ((resendAvailableAt - now + 999) / 1000).toInt().coerceAtLeast(0)

    // Write failures are swallowed; the in-memory list keeps the change even when the file is not
    // updated.
    private fun persistLegacy() { runCatching { legacyStore.save(accounts) } }

    // Wraps each public flow so busy covers the whole call, including provider round trips.
    private suspend fun <T> working(block: suspend () -> T): T {
        busy = true
        return try { block() } finally { busy = false }
    }

    // Turns a provider error into a user-facing message through IdMessages; field names the input
    // the screen should mark.
    internal fun fail(error: IdError, field: String? = null) =
        AuthResult.Failed(IdMessages.of(error), field)

    // The session is set in memory before persisting, so the app continues even if the store
    // throws; profileVersion is bumped last so observers re-read the new value.
    private fun saveSession(s: StoredSession) {
        session = s
        runCatching { sessions.save(s) }
        profileVersion++
    }

    // Merges a provider session with what is already known: a blank email, name or phone falls
    // back to the existing stored session, and for name and phone then to pendingProfile. Example:
    // provider name blank, existing null, pendingProfile ("Ana", "555") gives fullName "Ana" and
    // phone "555". An existing session wins even when its own field is empty. Default arguments
    // keep the existing pendingLegacyID, which refresh relies on.
    private fun toStored(
        s: IdSession,
        existing: StoredSession? = session,
        legacyID: String? = existing?.pendingLegacyID,
    ): StoredSession = StoredSession(
        userId = s.userId,
        email = s.email.ifBlank { existing?.email.orEmpty() },
        accessToken = s.accessToken,
        refreshToken = s.refreshToken,
        expiresAt = s.expiresAt,
        fullName = s.fullName.ifBlank { existing?.fullName ?: pendingProfile?.first.orEmpty() },
        phone = s.phone.ifBlank { existing?.phone ?: pendingProfile?.second.orEmpty() },
        pendingLegacyID = legacyID,
    )

    /** Finish a sign-in or sign-up: store the session, then work out whether to ask about old records. */
    internal fun establish(s: IdSession, password: String?, legacyID: String?, kind: SecurityEventKind) {
        // An earlier session only counts when it is for the same user, so signing into another
        // account inherits none of the previous name, phone or pending link.
        val existing = session?.takeIf { it.userId == s.userId }
        // LegacyLink.decide sees the local records, email, password and any already-verified
        // legacy id; its outcome chooses between linking now and asking for the old password.
        val decision = LegacyLink.decide(accounts, s.email, password, legacyID)
        // A Link decision sets pendingLegacyID; otherwise a pending id from the same user's
        // earlier session is kept.
        val pending = (decision as? LegacyLink.Decision.Link)?.legacyID ?: existing?.pendingLegacyID
        saveSession(toStored(s, existing, pending))
        // Sign-up scratch values and the cooldown are cleared once a session exists, so the
        // password stays in memory no longer than needed.
        pendingPassword = null
        pendingProfile = null
        resendAvailableAt = 0L
        // Every event from this class passes an empty detail string.
        onEvent?.invoke(s.userId, kind, "")
        // Only AskOldPassword stops short of SignedIn; confirmLegacyPassword or skipLegacy then
        // ends the LinkLegacy stage.
        stage = when (decision) {
            is LegacyLink.Decision.AskOldPassword -> AuthStage.LinkLegacy(s.email, decision.legacyID)
            else -> AuthStage.SignedIn(s.userId)
        }
    }

    // --- entry points -------------------------------------------------------------------------

    // Held in memory during a sign-up attempt so sign-in can be retried after confirmation.
    internal var pendingPassword: String? = null

    // Name and phone held during sign-up so the stored session can fill them in.
    internal var pendingProfile: Pair<String, String>? = null // fullName to phone

    /** An identifier is either an email or a phone number printed on a record we hold. */
    private fun normalizeIdentifier(identifier: String): String? {
        // Lowercasing happens before the '@' test, so email identifiers are matched without regard
        // to case.
        val trimmed = identifier.trim().lowercase()
        if (trimmed.contains('@')) return trimmed
        val digits = AuthValidation.phoneDigits(trimmed)
        // Fewer than 7 digits is refused outright, so a short number cannot suffix-match many
        // records.
        if (digits.length < 7) return null
        // Phone-only sign in works only for someone we have a record of.
        return accounts.find { it.phone.endsWith(digits) }?.email
    }

    // Fields are checked in the order email, name, phone, password, and the first fault is
    // returned with its field name before any local or provider work.
    suspend fun signUp(fullName: String, email: String, phone: String, password: String): AuthResult =
        working {
            val emailFault = AuthValidation.email(email)
            if (emailFault != null) return@working AuthResult.Failed(emailFault, "email")
            val nameFault = AuthValidation.name(fullName)
            if (nameFault != null) return@working AuthResult.Failed(nameFault, "fullName")
            val phoneFault = AuthValidation.phone(phone)
            if (phoneFault != null) return@working AuthResult.Failed(phoneFault, "phone")
            val passwordFault = AuthValidation.password(password)
            if (passwordFault != null) return@working AuthResult.Failed(passwordFault, "password")

            // The local record for this email, if any, is checked before contacting the provider,
            // because the provider reply alone cannot show whether the user owns that record.
            val legacy = LegacyLink.candidate(accounts, email)
            // Local check: does this password open the matching old record?
            val oldOk = if (legacy != null) {
                // Runs on the Default dispatcher so the password check does not occupy the calling
                // thread.
                withContext(Dispatchers.Default) { signInLegacyMatches(password, legacy) }
            } else {
                false
            }

            // Email, name and phone are trimmed for the provider; the password is sent exactly as
            // typed.
            when (val result = provider.signUp(email.trim(), password, fullName.trim(), phone.trim())) {
                is IdResult.Ok -> when (val reply = result.value) {
                    is SignUpReply.Session -> {
                        // The provider opened a session at once; the legacy id is passed only when
                        // the typed password opened the old record.
                        establish(reply.session, password, if (oldOk) legacy?.id else null, SecurityEventKind.SIGNED_UP)
                        AuthResult.Ok
                    }
                    SignUpReply.CodeSent -> {
                        // Password and profile are held so verifyCode or continueAfterLink can
                        // finish the sign-up later.
                        pendingPassword = password
                        pendingProfile = fullName.trim() to phone.trim()
                        // Starts the cooldown: with clock at 1,000,000 the next resend opens at
                        // 1,060,000, so secondsUntilResend reports 60.
                        resendAvailableAt = clock() + RESEND_COOLDOWN_MS
                        stage = AuthStage.AwaitingCode(email.trim(), CodePurpose.SIGNUP, legacy?.id?.takeIf { oldOk })
                        AuthResult.Ok
                    }
                }
                is IdResult.Fail -> {
                    // The reset hint applies only when a local record exists for this email and
                    // the password failed it; other USER_EXISTS cases get the generic message.
                    if (result.error == IdError.USER_EXISTS && !oldOk && legacy != null) {
                        // The address is taken and this password is not its password: point to reset.
                        AuthResult.Failed(
                            "This email already has a PesaOS account with a different password. " +
                                "Use \"Forgot password\" to reset it.",
                            field = "password",
                        )
                    } else {
                        fail(result.error)
                    }
                }
            }
        }

    suspend fun signIn(identifier: String, password: String): AuthResult = working {
        // A phone number becomes an email only through local records; an unknown phone gets the
        // email prompt.
        val email = normalizeIdentifier(identifier)
            ?: return@working AuthResult.Failed("Sign in with the email address on your account.", field = "identifier")
        // Only emptiness is checked here; strength rules apply to sign-up and reset.
        if (password.isEmpty()) return@working AuthResult.Failed("Enter your password.", field = "password")

        val legacy = LegacyLink.candidate(accounts, email)
        // Local check: does this typed password open the matching old record?
        val oldOk = if (legacy != null) {
            withContext(Dispatchers.Default) { signInLegacyMatches(password, legacy) }
        } else {
            false
        }

        when (val result = provider.signIn(email, password)) {
            is IdResult.Ok -> {
                // Same legacy rule as signUp: the record id is passed only if the typed password
                // opened it.
                establish(result.value, password, if (oldOk) legacy?.id else null, SecurityEventKind.SIGNED_IN)
                AuthResult.Ok
            }
            is IdResult.Fail -> when (result.error) {
                IdError.INVALID_CREDENTIALS -> {
                    // A rejected password can still succeed through an old record: if one exists
                    // and this password opened it, moveLegacy creates the provider account,
                    // otherwise the failure is shown on the password field.
                    if (legacy == null || !oldOk) return@working fail(result.error, "password")
                    // The password opens the old local record: create the provider account from it.
                    moveLegacy(legacy, password)
                }
                IdError.EMAIL_NOT_CONFIRMED -> {
                    // Confirm with the same password, then finish signing in. It is held only in memory
                    // to retry signIn after verification.
                    pendingPassword = password
                    provider.resendSignup(email)
                    // The stage moves to AwaitingCode with the cooldown started whatever
                    // resendSignup returns.
                    resendAvailableAt = clock() + RESEND_COOLDOWN_MS
                    stage = AuthStage.AwaitingCode(email, CodePurpose.SIGNUP, legacy?.id?.takeIf { oldOk })
                    AuthResult.Ok
                }
                else -> fail(result.error)
            }
        }
    }

    /** Create a provider account from an old local record, using the password that opened it. */
    private suspend fun moveLegacy(legacy: UserAccount, password: String): AuthResult {
        // Set before the provider call so toStored can fill name and phone if the new session
        // lacks them.
        pendingProfile = legacy.fullName to legacy.phone
        // Uses the record's own email, name and phone, not the identifier that was typed.
        return when (val result = provider.signUp(legacy.email, password, legacy.fullName, legacy.phone)) {
            is IdResult.Ok -> {
                when (val reply = result.value) {
                    is SignUpReply.Session -> establish(reply.session, password, legacy.id, SecurityEventKind.SIGNED_UP)
                    SignUpReply.CodeSent -> {
                        // pendingProfile is already set above, so only the password needs holding
                        // for the confirmation step.
                        pendingPassword = password
                        resendAvailableAt = clock() + RESEND_COOLDOWN_MS
                        stage = AuthStage.AwaitingCode(legacy.email, CodePurpose.SIGNUP, legacy.id)
                    }
                }
                // Ok covers both a session and a sent code; stage tells the screen which one
                // happened.
                AuthResult.Ok
            }
            is IdResult.Fail -> {
                // The provider already has this email under another password, so the old record's
                // password cannot create it.
                if (result.error == IdError.USER_EXISTS) {
                    AuthResult.Failed(
                        "This email already has a PesaOS account with a different password. Use \"Forgot password\" to reset it.",
                        field = "password",
                    )
                } else {
                    fail(result.error)
                }
            }
        }
    }

    // --- confirmation code (sign-up) and password reset share this screen ---------------------

    suspend fun verifyCode(code: String): AuthResult = working {
        // Only valid while a code is awaited; the purpose stored in that stage picks which
        // provider check runs.
        val pending = stage as? AuthStage.AwaitingCode
            ?: return@working AuthResult.Failed("There's no code to check. Start again.")
        // Non-digits are dropped first, so "123 456" or "123-456" become "123456"; anything not
        // leaving exactly six digits is refused before any provider call.
        val digits = code.filter(Char::isDigit)
        if (digits.length != 6) {
            return@working AuthResult.Failed("Enter the 6-digit code from the email.", field = "code")
        }
        when (pending.purpose) {
            CodePurpose.SIGNUP -> when (val result = provider.verifySignup(pending.email, digits)) {
                is IdResult.Ok -> {
                    // The legacy id comes from the stage, set by whichever flow asked for the
                    // code.
                    establish(result.value, pendingPassword, pending.legacyID, SecurityEventKind.SIGNED_UP)
                    AuthResult.Ok
                }
                is IdResult.Fail -> fail(result.error, field = "code")
            }
            // The recovery session is kept only as the token holder for updatePassword, not stored
            // as the app session.
            CodePurpose.RECOVERY -> when (val result = provider.verifyRecovery(pending.email, digits)) {
                is IdResult.Ok -> {
                    // Hold the recovery session only long enough to set the new password.
                    recoverySession = result.value
                    // The email is carried forward so setNewPassword can sign in with it
                    // afterwards.
                    stage = AuthStage.SetNewPassword(pending.email)
                    AuthResult.Ok
                }
                is IdResult.Fail -> fail(result.error, field = "code")
            }
        }
    }

    // Refuses while the cooldown runs, then asks the provider for a new code of the same purpose.
    suspend fun resendCode(): AuthResult = working {
        val pending = stage as? AuthStage.AwaitingCode
            ?: return@working AuthResult.Failed("There's no code to resend.")
        if (secondsUntilResend() > 0) {
            // The wait is reported in whole seconds, rounded up.
            return@working AuthResult.Failed("You can ask for another code in ${secondsUntilResend()} seconds.")
        }
        // A recovery resend just sends a fresh recovery email, since that flow has no separate
        // resend call.
        val result = when (pending.purpose) {
            CodePurpose.SIGNUP -> provider.resendSignup(pending.email)
            CodePurpose.RECOVERY -> provider.sendRecovery(pending.email)
        }
        when (result) {
            is IdResult.Ok -> { resendAvailableAt = clock() + RESEND_COOLDOWN_MS; AuthResult.Ok }
            is IdResult.Fail -> fail(result.error)
        }
    }

    /** True when a sign-up code is pending and the password is still held, so sign-in can be retried. */
    val canContinueAfterLink: Boolean
        get() = (stage as? AuthStage.AwaitingCode)?.purpose == CodePurpose.SIGNUP && pendingPassword != null

    /**
     * Sign in with what was just chosen. This lets someone who already confirmed the address, for
     * example through the link in the email, get in without entering the code.
     */
    suspend fun continueAfterLink(): AuthResult = working {
        // Tries a plain sign-in with the held password, so an address confirmed outside the app
        // finishes without a code.
        val pending = stage as? AuthStage.AwaitingCode
            ?: return@working AuthResult.Failed("Start again.")
        val password = pendingPassword
            ?: return@working AuthResult.Failed("Sign in with your email and password.")
        when (val result = provider.signIn(pending.email, password)) {
            is IdResult.Ok -> {
                // Recorded as SIGNED_UP because this path completes a sign-up confirmation.
                establish(result.value, password, pending.legacyID, SecurityEventKind.SIGNED_UP)
                AuthResult.Ok
            }
            is IdResult.Fail -> when (result.error) {
                // The stage stays AwaitingCode, so the user can still enter the code.
                IdError.EMAIL_NOT_CONFIRMED -> AuthResult.Failed(
                    "Your email isn't confirmed yet. Enter the code, or open the link in the email first.",
                )
                else -> fail(result.error)
            }
        }
    }

    // Clears every in-flight secret and the cooldown; the stored session itself is left as it is
    // and only stage changes.
    fun cancelCode() {
        pendingPassword = null
        pendingProfile = null
        recoverySession = null
        resendAvailableAt = 0L
        stage = AuthStage.SignedOut
    }

    // --- password reset -----------------------------------------------------------------------

    suspend fun requestPasswordReset(email: String): AuthResult = working {
        // Lowercased before validation and kept lowercase in the stage, so the code is later
        // checked against the same address.
        val clean = email.trim().lowercase()
        if (AuthValidation.email(clean) != null) {
            return@working AuthResult.Failed("Enter the email address on your account.", field = "email")
        }
        when (val result = provider.sendRecovery(clean)) {
            is IdResult.Ok -> {
                resendAvailableAt = clock() + RESEND_COOLDOWN_MS
                // A reset never carries a legacy id.
                stage = AuthStage.AwaitingCode(clean, CodePurpose.RECOVERY, null)
                AuthResult.Ok
            }
            is IdResult.Fail -> fail(result.error)
        }
    }

    // Set only by verifyCode for RECOVERY; setNewPassword, cancelCode and signOut clear it.
    private var recoverySession: IdSession? = null

    // Requires the SetNewPassword stage, a password passing the sign-up rules and a live recovery
    // session, in that order.
    suspend fun setNewPassword(password: String): AuthResult = working {
        val pending = stage as? AuthStage.SetNewPassword
            ?: return@working AuthResult.Failed("Start the reset again.")
        AuthValidation.password(password)?.let {
            return@working AuthResult.Failed(it, field = "password")
        }
        val reset = recoverySession ?: return@working AuthResult.Failed("This reset has expired. Start again.")
        // The recovery access token authorises the password change.
        when (val result = provider.updatePassword(reset.accessToken, password)) {
            is IdResult.Fail -> return@working fail(result.error, field = "password")
            is IdResult.Ok -> Unit
        }
        // Cleared once the password is accepted, so a repeated call reports the reset as expired.
        recoverySession = null
        // Now sign in normally so the app gets a proper session.
        val signedIn = provider.signIn(pending.email, password)
        // If the follow-up sign-in fails, the recovery session is stored instead, so the user
        // still ends up signed in.
        val session = (signedIn as? IdResult.Ok)?.value ?: reset
        // The callback receives the new plain password before establish clears the sign-up scratch
        // values.
        onPasswordReset?.invoke(session.userId, password)
        // No legacy id is passed, but establish still runs LegacyLink.decide with the new
        // password, so an old record can still match.
        establish(session, password, null, SecurityEventKind.PASSWORD_RESET)
        AuthResult.Ok
    }

    /** Callbacks for completed password resets and for security events. */
    var onPasswordReset: ((userId: String, password: String) -> Unit)? = null
    var onEvent: ((userId: String, kind: SecurityEventKind, detail: String) -> Unit)? = null

    // --- link an old local account ------------------------------------------------------------

    /** Confirm the old password against local records, then mark the session for linking. */
    suspend fun confirmLegacyPassword(password: String): AuthResult = working {
        // Outside LinkLegacy there is nothing to confirm, so it reports Ok and changes nothing.
        val target = stage as? AuthStage.LinkLegacy ?: return@working AuthResult.Ok
        val account = accounts.find { it.id == target.legacyID }
            ?: return@working skipLegacy().let { AuthResult.Ok }
        // Checked locally against the stored record on the Default dispatcher; the provider is not
        // contacted.
        val ok = withContext(Dispatchers.Default) { confirmLegacyPasswordOk(password, account) }
        if (!ok) {
            return@working AuthResult.Failed("That isn't the old password for this phone's records.", field = "password")
        }
        // This only marks the session; markLinked later writes the link into the local records and
        // clears the mark.
        session?.copy(pendingLegacyID = account.id)?.let { saveSession(it) }
        session?.let { stage = AuthStage.SignedIn(it.userId) }
        AuthResult.Ok
    }

    /** The user skipped linking old records. */
    fun skipLegacy() {
        // Leaves the session and any pendingLegacyID untouched; only the stage moves on.
        stage = session?.let { AuthStage.SignedIn(it.userId) } ?: AuthStage.SignedOut
    }

    /** Record that a legacy account now belongs to [userId]; its id is preserved untouched. */
    fun markLinked(legacyID: String, userId: String) {
        // Only the record with the matching id changes; linkedTo and linkedAt are set from the
        // clock.
        accounts = accounts.map {
            if (it.id == legacyID) it.copy(linkedTo = userId, linkedAt = clock()) else it
        }
        persistLegacy()
        // The pending mark is cleared only when it names this record, so an unrelated pending link
        // survives.
        session?.takeIf { it.pendingLegacyID == legacyID }?.let { saveSession(it.copy(pendingLegacyID = null)) }
        onEvent?.invoke(userId, SecurityEventKind.ACCOUNT_LINKED, "")
    }

    // --- session lifecycle --------------------------------------------------------------------

    companion object {
        /**
         * Refresh starts once 5 × 60,000 = 300,000 ms or less remain before expiry.
         */
        const val REFRESH_MARGIN_MS = 5 * 60_000L
        /**
         * One minute between code requests, shared by sign-up and recovery codes.
         */
        const val RESEND_COOLDOWN_MS = 60_000L

        /**
         * Builds the store in noBackupFilesDir, which Android leaves out of automatic backups.
         */
        fun create(context: Context, keys: KeystoreKeyProvider): AuthManager {
            val dir = File(context.noBackupFilesDir, "auth")
            dir.mkdirs()
            // Remove a file and a preference that are no longer used.
            File(dir, "otp.json").takeIf(File::exists)?.delete()
            // apply writes the removal asynchronously; nothing waits for it.
            context.getSharedPreferences("wealthos-session", Context.MODE_PRIVATE)
                .edit().remove("accountID").apply()

            // If the keystore cipher cannot be built, UnavailableCodec is used, so creating the
            // manager does not fail.
            val codec: TextCodec = runCatching {
                SealedCodec(keys.cipherFor("device"), "session", "device")
            }.getOrElse { UnavailableCodec }
            // The provider and clock use their default values.
            return AuthManager(dir, SessionStore(dir, codec))
        }
    }

    /** Refresh the access token before it expires. Returns false when the session is gone for good. */
    suspend fun refreshIfNeeded(force: Boolean = false): Boolean {
        val current = session ?: return false
        // Example: expiresAt 1,000,000 and clock 600,000 leaves 400,000 ms, above the margin, so
        // no call; at clock 750,000 only 250,000 remain and it refreshes. force skips this check.
        if (!force && current.expiresAt - clock() > REFRESH_MARGIN_MS) return true
        return when (val result = provider.refresh(current.refreshToken)) {
            is IdResult.Ok -> {
                // Passing current keeps email, name, phone and pendingLegacyID when the refresh
                // reply leaves them blank.
                saveSession(toStored(result.value, current))
                true
            }
            is IdResult.Fail -> {
                // Only SESSION_GONE ends the session; every other error keeps it.
                if (result.error == IdError.SESSION_GONE) {
                    expire()
                    false
                } else {
                    // Transient (offline, rate limited): keep the session, try again later, say nothing.
                    true
                }
            }
        }
    }

    /** The server rejected our token. Drop the session and require fresh sign-in. */
    fun expire() {
        // Without a session this does nothing, so no second SESSION_EXPIRED event fires.
        val current = session ?: return
        runCatching { sessions.clear() }
        session = null
        profileVersion++
        onEvent?.invoke(current.userId, SecurityEventKind.SESSION_EXPIRED, "")
        // The stage keeps the dropped session's user id and email.
        stage = AuthStage.SessionExpired(current.userId, current.email)
    }

    // Works even with no session: storage, secrets and stage are reset either way.
    fun signOut() {
        val current = session
        if (current != null) {
            // Queue the server-side revocation; flushRevocations sends it later.
            runCatching { sessions.queueRevocation(current.refreshToken) }
            onEvent?.invoke(current.userId, SecurityEventKind.SIGNED_OUT, "")
        }
        runCatching { sessions.clear() }
        session = null
        pendingPassword = null
        recoverySession = null
        profileVersion++
        stage = AuthStage.SignedOut
    }

    /**
     * Revoke server side the sessions queued by [signOut]. Each queued token is refreshed, then
     * signed out; offline, server and rate-limit failures keep the token queued.
     */
    suspend fun flushRevocations() {
        // If the queue cannot be read, nothing is sent and the stored queue is left alone.
        val queued = runCatching { sessions.pendingRevocations() }.getOrElse { return }
        if (queued.isEmpty()) return
        // Each queued token is refreshed to get an access token for signOut; it is then dropped,
        // kept, or replaced by the newer refresh token.
        val remaining = queued.mapNotNull { token ->
            when (val refreshed = provider.refresh(token)) {
                is IdResult.Ok -> when (provider.signOut(refreshed.value.accessToken)) {
                    // Keep the refreshed token to retry.
                    is IdResult.Fail -> refreshed.value.refreshToken
                    is IdResult.Ok -> null
                }
                is IdResult.Fail -> when (refreshed.error) {
                    // Only these errors keep the original token queued; any other refresh failure
                    // drops it.
                    IdError.OFFLINE, IdError.SERVER, IdError.RATE_LIMITED -> token
                    else -> null
                }
            }
        }
        // The stored queue is replaced by the survivors, so revoked or permanently failed tokens
        // leave it.
        runCatching { sessions.setRevocations(remaining) }
    }

    /**
     * Go back to the sign-in screen to use another account. This ends nothing server side and
     * deletes nothing local.
     */
    fun useDifferentAccount() {
        // The session stays stored and tokens stay valid; only the screen changes.
        stage = AuthStage.SignedOut
    }

    /** Re-prove identity with the account password before a destructive action such as [deleteAccount]. */
    suspend fun reauthenticateWithPassword(password: String): AuthResult = working {
        // With no session this returns the SESSION_GONE message without calling the provider.
        val current = session ?: return@working fail(IdError.SESSION_GONE)
        if (password.isEmpty()) return@working AuthResult.Failed("Enter your password.", field = "password")
        // Signs in with the stored email, so only the password is being checked.
        when (val result = provider.signIn(current.email, password)) {
            is IdResult.Ok -> {
                // Success also saves the fresh tokens, with profile fields kept through toStored.
                saveSession(toStored(result.value, current))
                AuthResult.Ok
            }
            is IdResult.Fail -> fail(result.error, field = "password")
        }
    }

    /** Delete the account. The password is checked with the provider first. */
    suspend fun deleteAccount(password: String): AuthResult {
        // Reauthentication runs its own working block; its failure is returned unchanged.
        val check = reauthenticateWithPassword(password)
        if (check is AuthResult.Failed) return check
        // A second working block raises busy again for the delete call.
        return working {
            // Re-reading the session picks up the tokens reauthentication just saved.
            val current = session ?: return@working fail(IdError.SESSION_GONE)
            when (val result = provider.deleteAccount(current.accessToken)) {
                is IdResult.Ok -> {
                    // The event fires before local state is cleared, with the deleted user's id.
                    onEvent?.invoke(current.userId, SecurityEventKind.ACCOUNT_DELETED, "")
                    // The local session is cleared; unlike signOut, no revocation is queued.
                    runCatching { sessions.clear() }
                    session = null
                    profileVersion++
                    stage = AuthStage.SignedOut
                    AuthResult.Ok
                }
                is IdResult.Fail -> fail(result.error)
            }
        }
    }

    /** Store a new full name for the signed-in account when it differs from the current one. */
    fun updateName(name: String) {
        val current = session ?: return
        // Blank or unchanged names are ignored; only the stored session changes and the provider
        // is not contacted.
        val clean = name.trim()
        if (clean.isNotEmpty() && clean != current.fullName) {
            saveSession(current.copy(fullName = clean))
        }
    }
}
