package com.garrinex.account

import android.content.Context

import com.garrinex.account.widget.AccountWidgetProvider

suspend fun refreshWidgets(context: Context) {
    // Any failure is caught and dropped, so a widget refresh never throws to the caller.
    runCatching { AccountWidgetProvider.updateAll(context.applicationContext) }
}
