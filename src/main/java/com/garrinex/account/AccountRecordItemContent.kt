/*
 * Renders one lazy-list row for an account record, fading it in while it slides up into place,
 * then opening the edit flow when tapped. The list, the map of already-animated record ids and the
 * two edit states are shared by every row this object renders. Because the map outlives a single
 * row's composition, a row that scrolls back into view can start fully visible instead of
 * animating again. A tap hands the record and both edit states to AccountEditOpener.
 */
package com.garrinex.account

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.garrinex.account.data.AccountRecord

class AccountRecordItemContent(
    private val items: List<AccountRecord>,
    private val animatedRecordIds: SnapshotStateMap<Int, Boolean>,
    private val editingRecord: MutableState<AccountRecord?>,
    private val showEdit: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must come from the same list the lazy list was sized with, or this lookup
        // throws.
        val record = items[index]
        // Records that were already animated in start fully visible.
        val isShown = remember(record.id) { mutableStateOf(animatedRecordIds[record.id] == true) }
        // Keyed on the record id, so the reveal starts once per record shown in this slot and is
        // cancelled when the row leaves composition.
        LaunchedEffect(record.id) {
            AccountListRevealAnimation(index, animatedRecordIds, record, isShown)(this)
        }
        // A row that starts shown begins at 1f and does not animate; otherwise alpha moves from 0f
        // to 1f over 260 ms.
        val alpha by animateFloatAsState(
            targetValue = if (isShown.value) 1f else 0f,
            animationSpec = tween(260, easing = FastOutSlowInEasing),
            label = "流水渐入"
        )
        val density = LocalDensity.current
        // At a density of 2.0 this is 20 px.
        val yOffset = with(density) { 10.dp.toPx() }
        Box(
            // Fade in while sliding up into place; the animated value is read in the layer block.
            modifier = Modifier.graphicsLayer {
                this.alpha = alpha
                // With alpha at 0.5 and a 20 px offset, the row sits 10 px below its final spot.
                translationY = (1f - alpha) * yOffset
            },
            contentAlignment = Alignment.TopStart
        ) {
            RecordRow(record = record, onClick = {
                AccountEditOpener(
                    record,
                    editingRecord,
                    showEdit
                )()
            })
        }
    }
}
