/*
 * Adds up the horizontal drag distance for each gesture and, when the drag ends, sets the
 * statistics type through statisticsTypeAfterSwipe.
 */
package com.garrinex.account

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectStatisticsSwipe(
    swipeThreshold: Float,
    statType: MutableIntState
) {
    // The distance is reset on start, end and cancel, so a cancelled drag never changes the type
    // and each gesture starts from zero.
    var dragDistance = 0f
    detectHorizontalDragGestures(
        onDragStart = {
            dragDistance = 0f
        },
        onDragEnd = {
            statType.intValue = statisticsTypeAfterSwipe(statType.intValue, dragDistance, swipeThreshold)
            dragDistance = 0f
        },
        onDragCancel = {
            dragDistance = 0f
        },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            dragDistance += dragAmount
        }
    )
}
