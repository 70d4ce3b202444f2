package app.ixverix.da780bj88em3tbvi3ddwc

import android.os.Build
import android.os.Parcelable
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.AppNavigation

class MainActivity : FragmentActivity() {

    private val store: app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore by viewModels()

    // Bill ID passed in by the launching intent.
    private val pendingBillID = mutableStateOf<String?>(null)

    // A stream URI shared into the app from another app.
    private val pendingShareUri = mutableStateOf<android.net.Uri?>(null)

    private fun sharedUri(i: android.content.Intent?): android.net.Uri? {
        if (i?.action != android.content.Intent.ACTION_SEND) return null
        return if (android.os.Build.VERSION.SDK_INT >= 33)
            i.getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)
        else {
            @Suppress("DEPRECATION")
            i.getParcelableExtra<Parcelable>(android.content.Intent.EXTRA_STREAM) as? android.net.Uri
        }
    }

    // Text shared into the app (e.g. a bank SMS sent via "Share"), capped at 40,000 chars.
    private fun sharedText(i: android.content.Intent?): String? {
        if (i?.action != android.content.Intent.ACTION_SEND) return null
        val mime = i.type ?: return null
        if (!mime.startsWith("text/")) return null
        if (sharedUri(i) != null) return null // a stream attachment takes precedence over text
        val text = i.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT)?.toString() ?: return null
        return text.take(40_000).ifBlank { null }
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep app content out of screenshots and the recents screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false)
        }
        enableEdgeToEdge()
        app.ixverix.da780bj88em3tbvi3ddwc.data.ReminderScheduler.ensureChannel(this)
        if (savedInstanceState == null) {
            pendingBillID.value = intent?.getStringExtra("billID")
            pendingShareUri.value = sharedUri(intent)
            // Hand any shared-in text to the store, only on a fresh launch so it
            // isn't handed over again when the activity is recreated.
            sharedText(intent)?.let { store.smsPendingText = it }
        }
        setContent {
            AppNavigation(
                pendingBillID = pendingBillID.value,
                onBillHandled = { pendingBillID.value = null },
                pendingShareUri = pendingShareUri.value,
                onShareHandled = { pendingShareUri.value = null },
                store = store,
            )
        }
    }

    // A new intent delivered to the running activity, e.g. a reminder tap or a share.
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only overwrite pending values when the intent actually carries them.
        intent.getStringExtra("billID")?.let { pendingBillID.value = it }
        sharedUri(intent)?.let { pendingShareUri.value = it }
        sharedText(intent)?.let { store.smsPendingText = it }
    }

    override fun onStart() {
        super.onStart()
        store.lock.onForeground(System.currentTimeMillis())
        store.onAppForeground()
    }

    override fun onResume() {
        super.onResume()
        store.rescheduleReminders()
    }

    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) store.lock.onBackground(System.currentTimeMillis())
    }
}
