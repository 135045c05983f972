/*
 * Animates the pager to page 0 when outEmpty is true, otherwise page 1.
 */
package com.garrinex.account

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerByEmptyFlag(pagerState: PagerState, outEmpty: Boolean) {
    pagerState.animateScrollToPage(if (outEmpty) 0 else 1)
}
