package app.ixverix.da780bj88em3tbvi3ddwc.data

import kotlinx.serialization.Serializable

/** A single private document kept inside the encrypted vault. */
@Serializable
data class VaultDocument(
    val id: String = newId(),
    val title: String,
    val category: DocumentCategory,
    /** Name of the file the document was imported from. */
    val originalFileName: String,
    /** Name the blob is stored under on disk. */
    val storedFileName: String,
    val sizeBytes: Long,
    val mimeType: String = "",
    val addedAt: Long = System.currentTimeMillis(),
    /** Optional bill this document is linked to. */
    val linkedBillID: String? = null,
    /** SHA-256 digest of the document content, if known. */
    val sha256: String? = null,
)
