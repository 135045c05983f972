package com.garrinex.account

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

import com.garrinex.account.widget.AccountWidgetProvider

suspend fun refreshWidgets(context: Context) {
    // Any failure but cancellation is caught and dropped, so a widget refresh never throws to the
    // caller; a cancelled caller still stops.
    runCatching { AccountWidgetProvider.updateAll(context.applicationContext) }
        .onFailure { if (it is CancellationException) throw it }
}
