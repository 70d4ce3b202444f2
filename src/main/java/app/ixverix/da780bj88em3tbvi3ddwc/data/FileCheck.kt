/*
 * Describes the result of vetting an imported receipt file: accepted with its MIME type, extension
 * and SHA-256 hash, flagged as a duplicate of an existing vault document that the message names by
 * title, or rejected as empty, too large or unsupported.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

sealed interface FileCheck {
    data class Ok(val mime: String, val ext: String, val sha256: String) : FileCheck
    data object Empty : FileCheck
    data object TooLarge : FileCheck
    data object Unsupported : FileCheck
    data class Duplicate(val existing: VaultDocument, val mime: String, val ext: String, val sha256: String) : FileCheck

    val message: String
        get() = when (this) {
            is Ok -> ""
            Empty -> "That file is empty or couldn't be read. Try exporting it again or choose another file."
            TooLarge -> "That file is over 15 MB. Choose a smaller photo or PDF."
            Unsupported -> "Only PDF, JPEG and PNG receipts can be imported."
            is Duplicate -> "You've already imported this file as “${existing.title}”."
        }
}
