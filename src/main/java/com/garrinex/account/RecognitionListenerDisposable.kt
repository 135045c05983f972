/*
 * When the Compose effect is disposed, sets the activity's recognition state listener to null.
 */
package com.garrinex.account

import androidx.compose.runtime.DisposableEffectResult
import cn.ellatix.autolab.MainActivity

class RecognitionListenerDisposable(
    private val activity: MainActivity
) : DisposableEffectResult {
    override fun dispose() {
        activity.setRecognitionStateListener(null)
    }
}
