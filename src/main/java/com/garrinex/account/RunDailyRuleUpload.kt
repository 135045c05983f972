/*
 * Enables the rule upload job on the IO dispatcher, then calls onClose with true; a failure sets
 * an error message, and saving is reset afterwards.
 */
package com.garrinex.account

import androidx.compose.runtime.MutableState
import cn.ellatix.autolab.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runDailyRuleUpload(
    onClose: (Boolean) -> Unit,
    activity: MainActivity,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            enableRuleUploadJob(activity)
        }
        onClose(true)
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates rather than showing the failure message.
        throw e
    } catch (e: Exception) {
        error.value = "开启失败，请重试"
    } finally {
        saving.value = false
    }
}
