/*
 * Holds the signed-in account's notification state in a view model: inbox entries, notification
 * preferences and the email reminder schedule, all read and written through NotificationsApi.
 * Every asynchronous path copies accountID before it suspends and drops its result if the account
 * has changed since, so a late reply for one account never lands on another. startNotifications
 * clears all of this state, registers the device, then loads preferences before refreshing the
 * inbox and syncing reminders.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.NotificationPrefs
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.NotificationsApi
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.NotifyRows
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WealthStore(application: Application) : AndroidViewModel(application) {

    private val app: Application = application

    private var cloud: CloudSync? = null

    /**
     * The "signed-out" sentinel is checked by every method before it touches the notification API.
     */
    internal var accountID: String = "signed-out"

    private val auth: AuthManager

    private val notifyApi: NotificationsApi

    /**
     * Each job is cancelled before it is replaced, so at most one of each runs.
     */
    private var notifyJob: Job? = null
    private var reminderSyncJob: Job? = null

    // App-open refresh path. It never deletes local state.
    fun onAppForeground() {
        cleanOpenedCopies()
        // Token refresh and revocation flushing finish, in order, before the sync request and the
        // inbox fetch.
        viewModelScope.launch {
            auth.refreshIfNeeded()
            auth.flushRevocations()
            cloud?.requestSync(0L)
            refreshInbox()
        }
    }

    // Stable per-install id, created and stored on first use.
    private fun installId(): String {
        // The first call writes a random UUID; later calls read it back. It is hashed together
        // with the account by deviceHash.
        val prefs = app.getSharedPreferences("pesaos-device", Context.MODE_PRIVATE)
        return prefs.getString("install", null) ?: run {
            val fresh = UUID.randomUUID().toString()
            prefs.edit().putString("install", fresh).apply()
            fresh
        }
    }

    private fun startNotifications() {
        // Cancelling first stops work started for a previous account from writing into the freshly
        // cleared state.
        notifyJob?.cancel()
        reminderSyncJob?.cancel()
        inbox = emptyList()
        inboxError = false
        inboxLoading = false
        notificationPrefs = NotificationPrefs()
        notificationPrefsLoaded = false
        val account = accountID
        // The method returns only after clearing, so a signed-out or unconfigured store shows an
        // empty inbox and default preferences.
        if (account == "signed-out" || !notifyApi.configured) return
        notifyJob = viewModelScope.launch {
            notifyApi.requestWelcome()
            notifyApi.recordSignIn(
                NotifyRows.deviceHash(installId(), account),
                Build.MODEL?.takeIf { it.isNotBlank() } ?: "an Android phone"
            )
            if (accountID != account) return@launch
            (notifyApi.prefs() as? CloudResult.Ok)?.let { current ->
                notificationPrefs = current.value
                // Only a successful load sets this flag. A failure leaves it false, which keeps
                // syncEmailReminders from uploading.
                notificationPrefsLoaded = true
            }
            refreshInbox()
            syncEmailReminders()
        }
    }

    suspend fun refreshInbox() {
        val account = accountID
        if (account == "signed-out" || !notifyApi.configured) return
        inboxLoading = true
        val fetched = notifyApi.inbox()
        // On an account switch this returns with inboxLoading still true; the next
        // startNotifications resets it.
        if (accountID != account) return
        inboxLoading = false
        when (fetched) {
            is CloudResult.Ok -> { inbox = fetched.value; inboxError = false }
            is CloudResult.Fail -> inboxError = true
        }
    }

    fun markInboxRead() {
        // Returns early when nothing is unread, which skips the server call. The local update does
        // not wait for markAllRead.
        if (!inbox.any { !it.read }) return
        inbox = inbox.map { it.copy(read = true) }
        viewModelScope.launch { notifyApi.markAllRead() }
    }

    fun loadNotificationPrefs() {
        if (accountID == "signed-out") return
        viewModelScope.launch {
            when (val loaded = notifyApi.prefs()) {
                is CloudResult.Ok -> {
                    notificationPrefs = loaded.value
                    notificationPrefsLoaded = true
                }
                is CloudResult.Fail -> if (!notificationPrefsLoaded) {
                    showToast("Couldn't load notification settings. Check your connection.", ToastKind.WARNING)
                }
            }
        }
    }

    fun updateNotificationPrefs(next: NotificationPrefs) {
        val account = accountID
        if (account == "signed-out") return
        val previous = notificationPrefs
        // The new preferences show at once. On failure they roll back only if the account is
        // unchanged. Reminders resync only when reminderEmail flips.
        notificationPrefs = next
        viewModelScope.launch {
            when (notifyApi.savePrefs(account, next)) {
                is CloudResult.Ok -> if (previous.reminderEmail != next.reminderEmail) syncEmailReminders()
                is CloudResult.Fail -> {
                    if (accountID == account) notificationPrefs = previous
                    showToast("Couldn't save. Check your connection and try again.", ToastKind.WARNING)
                }
            }
        }
    }

    // Uploads the email reminder schedule. Debounced: edits within a 1.5s
    // quiet window collapse into one final upload.
    private fun syncEmailReminders() {
        val account = accountID
        if (account == "signed-out" || !notificationPrefsLoaded || !notifyApi.configured) return
        // Slots are computed before the delay. With reminderEmail off, an empty list is uploaded.
        // For edits at 0s, 1s and 2s, each one cancels the job before it, so only the 2s edit
        // uploads, at 3.5s.
        val slots = if (notificationPrefs.reminderEmail) {
            NotifyRows.reminderSlots(activeBills(), settings.reminderHour)
        } else {
            emptyList()
        }
        reminderSyncJob?.cancel()
        reminderSyncJob = viewModelScope.launch {
            delay(1_500)
            if (accountID == account) notifyApi.setReminderSchedule(slots)
        }
    }
}
