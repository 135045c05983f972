/*
 * Runs submitRecognitionNow off the main thread and publishes the text it returns as the status.
 */
package com.garrinex.account

import androidx.compose.runtime.MutableState
import cn.ellatix.autolab.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitManualRules(
    activity: MainActivity,
    manualSubmissionStatus: MutableState<String>,
    submittingRules: MutableState<Boolean>
) {
    try {
        val result = withContext(Dispatchers.IO) {
            submitRecognitionNow(activity)
        }
        manualSubmissionStatus.value = result
    } finally {
        submittingRules.value = false
    }
}
