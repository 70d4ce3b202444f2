/*
 * Animates the pager one page forward from the given page index, so page 2 scrolls to 3.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToNextPage(
    private val pager: PagerState,
    private val page: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        pager.animateScrollToPage(page + 1)
    }
}
