/*
 * Hands the widget host a factory that serves the views from AccountWidgetRows, keyed by the
 * widget id in the binding intent (or INVALID_APPWIDGET_ID when it is absent). Each data-set
 * change replaces the whole rows object with fresh cached accounts and freshly read preferences.
 */
package com.garrinex.account.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/** Supplies the widget's balance page and asset rows. */
class AccountWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        Factory(applicationContext, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID))

    private class Factory(
        private val context: Context,
        private val widgetId: Int
    ) : RemoteViewsFactory {
        // Starts with an empty list, so the count is 1 even before the first data load.
        private var rows = AccountWidgetRows(context, widgetId, emptyList())

        override fun onCreate() = onDataSetChanged()
        override fun onDataSetChanged() {
            rows = AccountWidgetRows(context, widgetId, AccountWidgetProvider.cachedAccounts(context))
        }
        override fun onDestroy() = Unit
        override fun getCount(): Int = rows.count
        // There are two view types: the balance page layout and the asset row layout.
        override fun getViewTypeCount(): Int = 2
        override fun getItemId(position: Int): Long = rows.idAt(position)
        // The ids come from idAt, so the page and each account keep the same id across reloads.
        override fun hasStableIds(): Boolean = true
        // Returning null lets the host show its default loading view.
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewAt(position: Int): RemoteViews? = rows.viewAt(position)
    }
}
