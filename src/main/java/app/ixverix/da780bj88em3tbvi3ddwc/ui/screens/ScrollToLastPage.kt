/*
 * Animates the pager to its final page, index pageCount minus one; with 5 pages that is index 4.
 */
package app.ixverix.da780bj88em3tbvi3ddwc.ui.screens

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToLastPage(
    private val pager: PagerState,
    private val pageCount: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        pager.animateScrollToPage(pageCount - 1)
    }
}
