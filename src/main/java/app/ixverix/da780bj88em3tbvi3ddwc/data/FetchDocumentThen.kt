/*
 * Gate for opening a vault document: it waits on the cloud fetch, then either runs the caller's
 * action or turns the CloudError into warning text for the user.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.data

import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudError
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudResult
import app.ixverix.da780bj88em3tbvi3ddwc.cloud.CloudSync

/**
 * Fetches a vault document and runs `then` once the fetch succeeds; a failure shows a warning
 * toast instead.
 */
internal suspend fun fetchDocumentThen(store: WealthStore, sync: CloudSync, doc: VaultDocument, then: () -> Unit) {
    // then runs only on Ok and is never called on Fail, so callers cannot use it for cleanup.
    when (val kept = sync.fetchFile(doc)) {
        is CloudResult.Ok -> then()
        is CloudResult.Fail -> store.showToast(
            when (kept.error) {
                CloudError.OFFLINE -> "You're offline. Connect to open this document."
                // NOT_FOUND and FORBIDDEN share one message, and any other error gets the retry
                // prompt.
                CloudError.NOT_FOUND, CloudError.FORBIDDEN -> "This document isn't available to you any more."
                else -> "The document couldn't be downloaded. Try again."
            },
            ToastKind.WARNING,
        )
    }
}
