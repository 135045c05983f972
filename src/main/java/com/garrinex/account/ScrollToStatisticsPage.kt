/*
 * Animates the pager to the given page and suspends until the animation finishes.
 */
package com.garrinex.account

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToStatisticsPage(
    pagerState: PagerState,
    page: Int
) {
    pagerState.animateScrollToPage(page)
}
