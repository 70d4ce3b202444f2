/*
 * The change history of the household, or of one record when the route carries its rid.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.HistoryItem
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

/**
 * Fetches the history once per rid and then shows one of four states: failed, loading, empty or
 * the list.
 */
@Composable
fun CloudHistoryScreen(rid: String?) {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    // null means the fetch hasn't answered yet, which shows the Loading text.
    var items by remember { mutableStateOf<List<HistoryItem>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on rid, so a new rid fetches again. A missing cloud makes the when subject null, which
    // counts as a failure just like any non-Ok result.
    LaunchedEffect(rid) {
        when (val r = store.cloud?.history(recordId = rid)) {
            is CloudResult.Ok -> items = r.value
            else -> failed = true
        }
    }

    // A null rid means the whole household; any rid narrows the history to that record.
    DetailScaffold(if (rid == null) "Household activity" else "Change history", onBack = { nav.back() }) {
        // Copied to a local val so the null check below can smart-cast it.
        val list = items
        // failed is checked first, so a failure shows even if an earlier fetch filled items.
        when {
            failed -> EmptyState(Icons.Rounded.CloudOff, "Couldn't load the history", "Check your connection and try again.")
            list == null -> Text("Loading…", style = WType.sub, color = c.secondary, modifier = Modifier.padding(16.dp))
            list.isEmpty() -> EmptyState(Icons.Rounded.History, "No changes yet", "Changes to shared records are listed here.")
            else -> GroupedCard {
                list.forEach { h ->
                    item {
                        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                            // The heading falls back from title to kind to the word "Household".
                            Text(h.title ?: h.kind ?: "Household", style = WType.bodyMedium, color = c.text)
                            // Underscores in the action become spaces, so "set_amount" reads "set
                            // amount". The target is appended after a space only when it isn't
                            // null.
                            Text("${h.actor} ${h.action.replace('_', ' ')}${h.target?.let { " $it" }.orEmpty()}", style = WType.sub, color = c.text)
                            // The Changed line appears only when the entry names at least one
                            // field.
                            if (h.fields.isNotEmpty()) Text("Changed: ${h.fields.joinToString()}", style = WType.foot, color = c.secondary)
                            Text("${Fmt.mediumDate(h.at)}, ${Fmt.time(h.at)}", style = WType.foot, color = c.secondary)
                        }
                    }
                }
            }
        }
    }
}
