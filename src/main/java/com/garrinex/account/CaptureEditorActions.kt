/*
 * Connects the result card's manual accept and cancel actions to the review activity. Accept saves
 * the capture under the activity's current direction, then closes the screen on success or shows
 * the error and unlocks the card on failure.
 */
package com.garrinex.account

import cn.ellatix.autolab.ResultCard
import java.math.BigDecimal
import java.math.RoundingMode

internal class CaptureEditorActions(
    private val activity: CaptureReviewActivity,
    private val id: Long
) : ResultCard.ManualActions {
    override fun accept(amount: Double, category: String, assetId: String) {
        // The shared saving flag blocks a second save while one is pending; only the error
        // callback clears it.
        if (activity.saving) return
        activity.saving = true
        activity.card?.setManualError("")
        // BigDecimal.valueOf uses the double's decimal string, so 12.345 becomes "12.35" and 1.5
        // becomes "1.50".
        val formatted = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString()
        AutoLedger.saveCaptured(
            activity.applicationContext,
            id,
            if (activity.income) "收入" else "支出",
            formatted,
            category,
            assetId,
            object : Runnable { override fun run() { activity.finish() } }
        ) { message -> activity.saving = false; activity.card?.setManualError(message) }
    }

    override fun cancel() {
        if (!activity.saving) activity.finish()
    }
}
