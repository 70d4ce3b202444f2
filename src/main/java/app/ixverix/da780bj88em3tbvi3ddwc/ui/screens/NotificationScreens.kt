/*
 * Renders two linked screens that read and write notification state held by the store from
 * LocalStore: an inbox list and a preferences form. Both start a load through a LaunchedEffect
 * keyed on Unit, then render from whatever the store exposes on each recomposition. The inbox
 * sorts the store's items and picks one of four states: loading, error, empty or list. It draws
 * each notice through InboxRow, which gets its icon, tint and badge text from the two category
 * helpers. The settings form writes a change back by copying the current prefs with one field
 * replaced, and only while the store reports the prefs as loaded.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.InboxItem
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.Badge
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import kotlinx.coroutines.launch

/**
 * Maps a category string to its row icon and tint. Matching is exact and case-sensitive, so any
 * value other than the three listed falls to the Info icon on emerald. Keep these cases in step
 * with categoryLabel so the icon and the badge agree.
 */
private fun categoryStyle(category: String): Pair<ImageVector, Color> = when (category) {
    "reminder" -> Icons.Rounded.Schedule to Brand.violet
    "security" -> Icons.Rounded.Shield to Brand.amber
    "household" -> Icons.Rounded.Groups to Brand.blue
    else -> Icons.Rounded.Info to Brand.emerald
}

/**
 * Badge text for a category, using the same three exact keys as categoryStyle. Every other value
 * reads as Account, which pairs with the emerald Info fallback there.
 */
private fun categoryLabel(category: String): String = when (category) {
    "reminder" -> "Reminder"
    "security" -> "Security"
    "household" -> "Household"
    else -> "Account"
}

/// In-app inbox of household, security and account notices, newest first.
@Composable
fun InboxScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the refresh starts once each time the screen enters composition, not on
    // every recomposition. As a LaunchedEffect, it is cancelled if the screen leaves composition
    // before it finishes.
    LaunchedEffect(Unit) { store.refreshInbox() }

    // Recomputed on each recomposition from the store's current list. sortedByDescending returns a
    // new list and is stable, so items with equal createdAt keep their store order.
    val items = store.inbox.sortedByDescending { it.createdAt }

    DetailScaffold("Inbox", onBack = { nav.back() }, actions = {
        if (store.unreadCount > 0) {
            // The first padding sits outside the clip and click area and the second inside it. The
            // ripple is therefore rounded, and the touch target grows by 8 dp and 6 dp around the
            // text. The action shows only while unreadCount is positive.
            Text(
                "Mark all read",
                style = WType.bodyMedium,
                color = c.link,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { store.markInboxRead() }
                    .padding(horizontal = 8.dp, vertical = 6.dp)
                    .semantics { contentDescription = "Mark all notices as read" },
            )
        }
    }) {
        // Branch order sets precedence. The loading and error states need an empty list, so an
        // in-flight or failed refresh over items already held still shows the list. Loading is
        // checked before error, so if both flags are set the loading text wins.
        when {
            items.isEmpty() && store.inboxLoading -> {
                Text("Loading…", style = WType.sub, color = c.secondary,
                    modifier = Modifier.padding(16.dp))
            }
            items.isEmpty() && store.inboxError -> {
                EmptyState(
                    icon = Icons.Rounded.CloudOff,
                    title = "Couldn't load your inbox",
                    message = "Check your connection and try again.",
                    actionLabel = "Try again",
                    onAction = {
                        scope.launch {
                            // onAction is a plain callback, so the refresh runs in a coroutine.
                            // scope comes from rememberCoroutineScope, which ties the launch to
                            // this screen and cancels it when the screen leaves composition.
                            store.refreshInbox()
                        }
                    },
                )
            }
            // An empty list with neither the loading nor the error flag set is the caught-up
            // state. Its action opens the settings screen, whose last row links back here.
            items.isEmpty() -> {
                EmptyState(
                    icon = Icons.Rounded.NotificationsNone,
                    title = "You're all caught up",
                    message = "Household, security and account notices will show up here.",
                    actionLabel = "Notification settings",
                    onAction = { nav.push("notifications") },
                )
            }
            else -> {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(c.surface)
                ) {
                    // A divider follows every row except the last. For 3 items, indices 0 and 1
                    // get one and index 2, the lastIndex, gets none.
                    items.forEachIndexed { index, item ->
                        InboxRow(item)
                        if (index < items.lastIndex) {
                            // The 68 dp start padding is InboxRow's 16 dp side padding plus its 40
                            // dp icon circle plus its 12 dp gap. The hairline therefore starts
                            // under the text column, not under the icon.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(start = 68.dp)
                                    .height(1.dp)
                                    .background(c.hairline)
                            )
                        }
                    }
                }
                // Shown only with a non-empty list, never in the loading, error or empty states.
                Text(
                    "Notices never include balances, amounts or record names. Open the related screen in PesaOS to see details.",
                    style = WType.tiny,
                    color = c.secondary,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
        }
    }
}

/**
 * One notice row: a tinted icon circle beside a column holding the title with an unread dot, an
 * optional body, and a line with the category badge and timestamp.
 */
@Composable
private fun InboxRow(item: InboxItem) {
    val c = W.c
    val (icon, tint) = categoryStyle(item.category)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp)
            // Screen readers hear the whole row as one notice, unread ones flagged.
            .semantics(mergeDescendants = true) {
                // Read notices get no prefix. An unread notice titled Invite with body Accepted is
                // read out as "Unread. Invite. Accepted". The period and space after the title are
                // added even when the body is blank.
                contentDescription =
                    (if (item.read) "" else "Unread. ") + item.title + ". " + item.body
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The circle uses the category tint at 16% alpha as its fill and the full tint for the
        // glyph. The glyph's contentDescription is null because the row's merged description
        // already names the notice.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Unread state shows three ways: headline style on the title, the emerald dot, and
                // the Unread prefix in the semantics. weight(1f) gives the title the remaining
                // width, so the dot stays at the row's end, and long titles cut off after two
                // lines.
                Text(
                    item.title,
                    style = if (item.read) WType.body else WType.headline,
                    color = c.text,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (!item.read) {
                    Box(
                        Modifier
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(Brand.emerald)
                    )
                }
            }
            // A blank body is skipped, so the spacedBy gap doesn't add an empty slot between the
            // title and the badge line.
            if (item.body.isNotBlank()) {
                Text(
                    item.body,
                    style = WType.sub,
                    color = c.secondary,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Badge(categoryLabel(item.category), tint)
                // Joins Fmt's date and time formats of createdAt with a comma. This is the same
                // field the inbox is sorted by, so the shown times descend down the list.
                Text(
                    Fmt.mediumDate(item.createdAt) + ", " + Fmt.time(item.createdAt),
                    style = WType.tiny,
                    color = c.secondary,
                )
            }
        }
    }
}

/// Email and in-app notification preferences.
@Composable
fun NotificationSettingsScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    // Runs once per entry into composition. Until the store sets notificationPrefsLoaded, the form
    // still renders from prefs, but every onChange below skips updateNotificationPrefs.
    LaunchedEffect(Unit) { store.loadNotificationPrefs() }
    // Each onChange copies this prefs value and replaces exactly one field, keeping the others as
    // read in this composition.
    val prefs = store.notificationPrefs
    val loaded = store.notificationPrefsLoaded

    DetailScaffold("Email & inbox", onBack = { nav.back() }) {
        // The loading row is placed above the sections rather than replacing them, so the whole
        // form stays visible while the prefs load.
        if (!loaded) {
            Row(
                Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    Icons.Rounded.Refresh,
                    contentDescription = null,
                    tint = c.secondary,
                    modifier = Modifier.size(16.dp),
                )
                Text(
                    "Loading your settings…",
                    style = WType.sub,
                    color = c.secondary,
                )
            }
        }

        FormSection(
            title = "Household",
            footer = "Invites, accepted or declined invites, and members joining, leaving or changing role. Invite emails to new people always send.",
        ) {
            // Each toggle shows one boolean field of prefs and, once loaded, writes only that
            // field back through the store.
            item {
                FormToggle(
                    label = "Email",
                    value = prefs.householdEmail,
                    onChange = {
                        if (loaded) store.updateNotificationPrefs(
                            prefs.copy(householdEmail = it)
                        )
                    },
                )
            }
            item {
                FormToggle(
                    label = "In-app inbox",
                    value = prefs.householdInApp,
                    onChange = {
                        if (loaded) store.updateNotificationPrefs(
                            prefs.copy(householdInApp = it)
                        )
                    },
                )
            }
        }

        FormSection(
            title = "Security",
            footer = "\"Password changed\" and \"email changed\" emails always send, so you hear about changes you didn't make.",
        ) {
            item {
                FormToggle(
                    label = "New sign-in alerts",
                    subtitle = "Email me when my account signs in on a new device",
                    value = prefs.signInAlerts,
                    onChange = {
                        if (loaded) store.updateNotificationPrefs(
                            prefs.copy(signInAlerts = it)
                        )
                    },
                )
            }
            item {
                FormToggle(
                    label = "In-app inbox",
                    value = prefs.securityInApp,
                    onChange = {
                        if (loaded) store.updateNotificationPrefs(
                            prefs.copy(securityInApp = it)
                        )
                    },
                )
            }
        }

        FormSection(
            title = "Reminders",
            footer = "Your records are encrypted, so the server only gets the time and type of each reminder, never a name or amount. The email just says a payment is due. Phone reminders keep working either way.",
        ) {
            item {
                FormToggle(
                    label = "Email reminders",
                    subtitle = "Bills, loans, insurance and subscriptions",
                    value = prefs.reminderEmail,
                    onChange = {
                        if (loaded) store.updateNotificationPrefs(
                            prefs.copy(reminderEmail = it)
                        )
                    },
                )
            }
            item {
                FormButtonRow(
                    label = "Reminder timing",
                    icon = Icons.Rounded.Schedule,
                    onClick = { nav.push("profile") },
                )
            }
        }

        FormSection(
            title = "Account",
            footer = "Welcome and account deletion emails always send.",
        ) {
            // Account notices have no toggle: this row is static text, and nothing in it reads or
            // writes prefs.
            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.TaskAlt, null, tint = Brand.emerald, modifier = Modifier.size(20.dp))
                    Text(
                        "Account notices",
                        style = WType.body,
                        color = c.text,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp),
                    )
                    Text("Always on", style = WType.sub, color = c.secondary)
                }
            }
        }

        FormSection(
            title = "Push notifications",
            footer = "Server push to this phone is coming soon. Bill reminders on this phone already work.",
        ) {
            item {
                // Display-only row with no click handler; no field of prefs is shown or changed
                // here.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Household and security push",
                        style = WType.body,
                        color = c.secondary,
                        modifier = Modifier.weight(1f),
                    )
                    Badge("Coming soon", Brand.slate)
                }
            }
        }

        FormSection {
            item {
                // Pushes the inbox route, the counterpart of the inbox's empty-state action that
                // pushes the notifications route.
                FormButtonRow(
                    label = "Open inbox",
                    icon = Icons.Rounded.NotificationsNone,
                    onClick = { nav.push("inbox") },
                )
            }
        }
    }
}
