package com.garrinex.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 当前是否白色皮肤。存为 Compose 快照状态，读取它的 Compose 会随之重组。
 */
object Skin {
    /**
     * Stays false until RecognitionPage.create loads white_skin.
     */
    var white by mutableStateOf(false)
}
