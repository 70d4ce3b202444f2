/*
 * Encrypted backups: write one, locked with a password, to a file the user picks; open a backup
 * file with its password, see what differs from this phone and restore it, choosing the backup's or
 * this phone's copy of each item that differs.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupError
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupException
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.BackupFormat
import app.ixverix.da780bj88em3tbvi3ddwc.data.Fmt
import app.ixverix.da780bj88em3tbvi3ddwc.data.WealthStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormToggle
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.PrimaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.SecondaryButton
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.card
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType
import java.time.LocalDate
import kotlinx.coroutines.launch

private val BackupPassword = SecretSpec("Backup password")

@Composable
fun BackupScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    val scope = rememberCoroutineScope()
    val working = remember { mutableStateOf(false) }
    var writePassword by remember { mutableStateOf("") }
    var openPassword by remember { mutableStateOf("") }
    var file by remember { mutableStateOf<Uri?>(null) }
    var opened by remember { mutableStateOf<WealthStore.OpenedBackup?>(null) }
    var useBackup by remember { mutableStateOf(emptySet<String>()) }
    var openError by remember { mutableStateOf<String?>(null) }

    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) {
            working.value = true
            scope.launch { writeBackupDocument(store, uri, writePassword, working) }
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { file = uri; opened = null; openError = null }
    }

    DetailScaffold("Backup", onBack = { nav.back() }) {
        FormSection(
            "Make a backup",
            footer = "Everything, documents included, in one file locked with this password. Without the password it can't be opened.",
        ) { item { SecretField(BackupPassword, writePassword) { writePassword = it } } }
        PrimaryButton(
            "Save backup file", Modifier.fillMaxWidth(), Icons.Rounded.Backup,
            enabled = writePassword.isNotBlank() && !working.value,
        ) { create.launch(BackupFormat.fileName(LocalDate.now().toString())) }

        SecondaryButton("Open a backup file", Modifier.fillMaxWidth(), Icons.Rounded.FileOpen) {
            pick.launch(arrayOf("*/*"))
        }
        val picked = file
        if (picked != null && opened == null) {
            FormSection("Open backup", error = openError) {
                item { SecretField(BackupPassword, openPassword) { openPassword = it; openError = null } }
            }
            PrimaryButton("Open", Modifier.fillMaxWidth(), enabled = openPassword.isNotBlank() && !working.value) {
                working.value = true
                scope.launch {
                    store.openBackup(picked, openPassword)
                        .onSuccess { opened = it; useBackup = emptySet() }
                        .onFailure {
                            openError = if ((it as? BackupException)?.error == BackupError.WRONG_PASSWORD)
                                "That password doesn't open this backup."
                            else "This file can't be read as a backup."
                        }
                    working.value = false
                }
            }
        }

        opened?.let { o ->
            val p = o.preview
            Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Backup from ${Fmt.mediumDate(p.createdAt)}", style = WType.headline, color = c.text)
                Text("${p.newRecords} new · ${p.unchanged} the same · ${p.differs} different · ${p.newFiles} files", style = WType.sub, color = c.secondary)
            }
            val conflicts = store.backupConflicts(o)
            if (conflicts.isNotEmpty()) {
                FormSection("Different on this phone", footer = "Turn on an item to take the backup's copy; the rest keep this phone's copy.") {
                    conflicts.forEach { bc ->
                        item {
                            FormToggle(bc.title, bc.key in useBackup, { on ->
                                useBackup = if (on) useBackup + bc.key else useBackup - bc.key
                            }, subtitle = "Use the backup's copy")
                        }
                    }
                }
            }
            PrimaryButton("Restore", Modifier.fillMaxWidth()) {
                val n = store.applyRestore(o, useBackup)
                store.showToast("Restored $n records")
                opened = null
                file = null
                openPassword = ""
            }
        }
    }
}
