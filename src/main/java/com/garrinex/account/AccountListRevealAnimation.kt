/*
 * Runs a record's one-time reveal in a list: after a delay set by its position, it marks the item
 * shown and records its id as animated.
 */
package com.garrinex.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.garrinex.account.data.AccountRecord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class AccountListRevealAnimation(
    private val index: Int,
    private val animatedRecordIds: SnapshotStateMap<Int, Boolean>,
    private val record: AccountRecord,
    private val shown: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Skipped once shown, so later runs neither wait nor mark the item again.
        if (!shown.value) {
            // The index is capped at 6: index 2 waits 76 ms, and index 10 waits 228 ms.
            delay(index.coerceAtMost(6) * 38L)
            shown.value = true
            animatedRecordIds[record.id] = true
        }
    }
}
