/*
 * Updates every account widget, passing the application context instead of the caller's context.
 */
package com.garrinex.account

import android.content.Context
import com.garrinex.account.widget.AccountWidgetProvider

suspend fun refreshWidgetsForStatisticsDialog(context: Context) {
    AccountWidgetProvider.updateAll(context.applicationContext)
}
