/*
 * Computes the current month's bounds in local time and maps a swipe distance to a statistics
 * type.
 */
package com.garrinex.account

import java.util.Calendar

fun currentMonthBounds(now: Long): Pair<Long, Long> {
    val calendar = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val start = calendar.timeInMillis
    // Adding one month gives the exclusive end, so any time in March yields March 1 to April 1
    // midnight.
    calendar.add(Calendar.MONTH, 1)
    return start to calendar.timeInMillis
}

fun statisticsTypeAfterSwipe(
    current: Int,
    distance: Float,
    threshold: Float
): Int {
    // Past the threshold, a negative distance gives 1 and a positive one gives 0; otherwise the
    // current type stays.
    return when {
        distance <= -threshold -> 1
        distance >= threshold -> 0
        else -> current
    }
}
