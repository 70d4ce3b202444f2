/*
 * Shows the system biometric-or-screen-lock prompt and reports exactly one Outcome through a
 * callback. prompt first finds a FragmentActivity behind the given context, then checks
 * availability using the same authenticator set that builds the prompt info, so the check and the
 * prompt agree. While the prompt is up, the optional lock manager is told it is open. Every exit
 * path tells it the prompt is closed before onResult runs: success, error, or an exception while
 * launching.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.security

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object SystemAuth {
    private val authenticators: Int
        get() {
            // On API 30 and up, strong biometrics are paired with the device credential; older
            // versions pair weak biometrics with it instead.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            } else {
                BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            }
        }

    fun available(context: Context): Boolean {
        val mgr = BiometricManager.from(context)
        val status = mgr.canAuthenticate(authenticators)
        return status == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun findActivity(context: Context): FragmentActivity? {
        var c = context
        // Walks the chain of baseContext links until it reaches a FragmentActivity, and returns
        // null once the chain ends at a context that isn't a wrapper.
        while (c is ContextWrapper) {
            if (c is FragmentActivity) return c
            c = c.baseContext
        }
        return null
    }

    fun prompt(
        context: Context,
        title: String,
        subtitle: String,
        lock: AppLockManager?,
        onResult: (Outcome) -> Unit,
    ) {
        val activity = findActivity(context)
        if (activity == null) {
            onResult(Outcome.Error("The system prompt isn't available here."))
            return
        }
        // The check runs on the found activity, not the original context, and fails unless the
        // result is exactly BIOMETRIC_SUCCESS.
        if (!available(activity)) {
            onResult(Outcome.Error("No fingerprint, face or screen lock is set up on this phone."))
            return
        }

        lock?.promptOpen = true
        // onAuthenticationFailed isn't overridden, so a rejected attempt doesn't reach onResult
        // and the prompt stays up.
        val cb = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                lock?.promptOpen = false
                onResult(Outcome.Success)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                lock?.promptOpen = false
                // These three codes count as the user backing out; any other code surfaces the
                // system's own message as an Error.
                val cancelled = errorCode == BiometricPrompt.ERROR_USER_CANCELED
                        || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                        || errorCode == BiometricPrompt.ERROR_CANCELED
                if (cancelled) onResult(Outcome.Cancelled)
                else onResult(Outcome.Error(errString.toString()))
            }
        }

        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(authenticators)
            .setConfirmationRequired(false)
            .build()

        // If building or showing the prompt throws, the open flag is reset so it doesn't stay set.
        try {
            BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), cb).authenticate(info)
        } catch (t: Throwable) {
            lock?.promptOpen = false
            onResult(Outcome.Error("The system prompt couldn't open."))
        }
    }

    /**
     * Error carries text meant for display; Success and Cancelled carry nothing.
     */
    sealed interface Outcome {
        data object Success : Outcome
        data object Cancelled : Outcome
        data class Error(val message: String) : Outcome
    }
}
