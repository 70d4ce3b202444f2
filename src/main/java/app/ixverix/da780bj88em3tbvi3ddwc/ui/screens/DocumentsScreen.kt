/*
 * The document vault: the stored documents, newest first. Adding (gated by the DOCUMENTS feature)
 * opens the system file picker, then a sheet that names and files the picked document before it is
 * imported. A row opens a sheet to rename or recategorise the document, open it in another app
 * (fetched from the cloud first when it is only there) or delete it.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.ixverix.da780bj88em3tbvi3ddwc.data.DocumentCategory
import app.ixverix.da780bj88em3tbvi3ddwc.data.PlanFeature
import app.ixverix.da780bj88em3tbvi3ddwc.data.VaultDocument
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DetailScaffold
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.DocumentRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.EmptyState
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormButtonRow
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormPicker
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSection
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormSheet
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.FormTextField
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.GroupedCard
import app.ixverix.da780bj88em3tbvi3ddwc.ui.components.icon
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalNav
import app.ixverix.da780bj88em3tbvi3ddwc.ui.navigation.LocalStore
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.Brand
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.W
import app.ixverix.da780bj88em3tbvi3ddwc.ui.theme.WType

@Composable
fun DocumentsScreen() {
    val store = LocalStore.current
    val nav = LocalNav.current
    val c = W.c
    var picked by rememberSaveable { mutableStateOf<Uri?>(null) }
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked = it }
    val add = { if (store.allow(PlanFeature.DOCUMENTS)) picker.launch(DocumentMimeTypes) }
    val docs = store.documents.sortedByDescending { it.addedAt }

    DetailScaffold("Documents vault", { nav.back() }, actions = {
        IconButton(add) { Icon(Icons.Rounded.Add, "Add document", tint = c.text) }
    }) {
        if (docs.isEmpty()) {
            EmptyState(Icons.Rounded.Lock, "Your vault is empty", "Keep title deeds, policies, statements and contracts here, encrypted on this phone.", "Add a document", add)
        } else {
            GroupedCard(70.dp) { docs.forEach { doc -> item { DocumentRow(doc) { editingId = doc.id } } } }
        }
        Text("Documents are encrypted on this phone and open only in the app you choose.", style = WType.foot, color = c.secondary)
    }

    picked?.let { uri ->
        DocumentSheet(null, { picked = null }) { title, category -> store.importDocument(uri, title, category, null) }
    }
    editingId?.let { id ->
        val doc = store.documents.firstOrNull { it.id == id }
        if (doc == null) editingId = null
        else DocumentSheet(doc, { editingId = null }) { title, category -> store.updateDocument(doc.copy(title = title, category = category)) }
    }
}

/** Title and category of a new document (doc null; an empty title keeps the file's name) or of a stored one. */
@Composable
private fun DocumentSheet(doc: VaultDocument?, onDismiss: () -> Unit, onSave: (String, DocumentCategory) -> Unit) {
    val store = LocalStore.current
    val context = LocalContext.current
    var title by rememberSaveable { mutableStateOf(doc?.title ?: "") }
    var category by rememberSaveable { mutableStateOf(doc?.category ?: DocumentCategory.OTHER) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }

    FormSheet(
        title = if (doc == null) "New document" else "Document",
        onDismiss = onDismiss,
        canSave = doc == null || title.isNotBlank(),
        onSave = { onSave(title.trim(), category); onDismiss() },
    ) {
        FormSection {
            item { FormTextField(title, { title = it }, if (doc == null) "Title (the file's name if empty)" else "Title") }
            item { FormPicker("Category", DocumentCategory.entries, category, { it.label }, { it.icon }) { category = it } }
        }
        if (doc != null) FormSection {
            item { FormButtonRow("Open", Icons.AutoMirrored.Rounded.OpenInNew) { openDocument(context, store, doc) } }
            item { FormButtonRow("Delete", Icons.Rounded.Delete, Brand.coral) { confirmDelete = true } }
        }
    }
    if (doc != null && confirmDelete) {
        ConfirmDialog("Delete ${doc.title}?", "It is removed from your vault.", "Delete",
            onConfirm = { store.deleteDocument(doc.id); onDismiss() }, onDismiss = { confirmDelete = false })
    }
}
