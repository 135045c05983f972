/*
 * Supplies the row views for the widget's account list. The system calls onDataSetChanged when it
 * creates a Factory and each time the provider notifies the list, then asks for the count and each
 * row. The factory caches the accounts plus the theme and privacy flags at reload time. Rows
 * therefore reflect the preferences as of the last refresh.
 */
package com.garrinex.account.widget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.garrinex.account.AssetBalance
import com.garrinex.account.AssetPortfolio
import com.garrinex.account.R
import java.util.Locale

class AssetWidgetService : RemoteViewsService() {
    /**
     * Uses the application context; the intent's extras and data are not read here.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = Factory(applicationContext)

    private class Factory(private val context: Context) : RemoteViewsFactory {
        private var accounts = emptyList<AssetBalance>()
        private var hidden = false
        private var white = false
        private var mask = "隐藏"

        // Loads at creation so the first getCount already sees data.
        override fun onCreate() = onDataSetChanged()

        override fun onDataSetChanged() {
            // A failed load yields an empty list, so the widget shows its empty view.
            accounts = runCatching { AssetPortfolio.load(context) }.getOrDefault(emptyList())
            val prefs = context.getSharedPreferences("garrinex", Context.MODE_PRIVATE)
            hidden = prefs.getBoolean("privacy_on", false) && prefs.getBoolean("eye_hidden", false)
            white = prefs.getBoolean("white_skin", false)
            mask = prefs.getString("mask_text", "隐藏") ?: "隐藏"
        }

        override fun onDestroy() {
            accounts = emptyList()
        }

        override fun getCount() = accounts.size

        override fun getViewAt(position: Int): RemoteViews? {
            // A position past the current list, for example after it shrank, yields null.
            val account = accounts.getOrNull(position) ?: return null
            return RemoteViews(context.packageName, R.layout.widget_asset_row).apply {
                val primary = if (white) 0xFF17171A.toInt() else 0xFFEFEFEF.toInt()
                setTextColor(R.id.asset_row_name, primary)
                setTextColor(R.id.asset_row_balance, primary)
                setTextViewText(R.id.asset_row_name, account.name)
                // Uses the same formatting as the provider's money: 1234567 cents becomes
                // "¥12,345.67".
                setTextViewText(R.id.asset_row_balance, if (hidden) mask else "¥" + "%,.2f".format(Locale.CHINA, account.cents / 100.0))
                // An empty fill-in merged into the provider's template means every row launches
                // the same activity.
                setOnClickFillInIntent(R.id.asset_row_root, Intent())
            }
        }

        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount() = 1
        override fun getItemId(position: Int) = position.toLong()
        // Ids are plain positions, so they are not stable across reloads.
        override fun hasStableIds() = false
    }
}
