/*
 * Animates the pager to the given page index.
 */
package com.garrinex.account

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToIndex(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
