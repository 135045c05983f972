/*
 * Drives a home-screen widget that shows a net total, asset and liability totals and a scrollable
 * list of accounts. onUpdate, options changes and the public updateAll all lead to bind, which
 * rebuilds the whole frame from AssetPortfolio and the "garrinex" preferences. After bind, the
 * list is notified so the row factory in AssetWidgetService reloads its data. The prev and next
 * buttons send a private broadcast back into onReceive, which only scrolls the list and does not
 * rebind. Theme, privacy masking and mask text come from the same preferences the row factory
 * reads.
 */
package com.garrinex.account.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews
import com.garrinex.account.AssetPortfolio
import com.garrinex.account.MainActivity
import com.garrinex.account.R
import java.util.Locale

class AssetWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == STEP) {
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            val direction = intent.getIntExtra("direction", 0)
            // An invalid id means a missing extra. Only a direction of exactly -1 or 1 is
            // acted on.
            if (id == AppWidgetManager.INVALID_APPWIDGET_ID || (direction != -1 && direction != 1)) return
            val manager = AppWidgetManager.getInstance(context)
            // Skips ids the manager no longer knows, such as a widget removed after its button
            // intent was issued.
            if (manager.getAppWidgetInfo(id) == null) return
            // A partial update applies only this scroll action and keeps the views already bound.
            // A full updateAppWidget with this bare layout would drop the text, colours and
            // adapter.
            manager.partiallyUpdateAppWidget(id, RemoteViews(context.packageName, R.layout.widget_asset).apply {
                // The list moves by `direction` positions, so each tap shifts it by exactly one
                // row.
                setRelativeScrollPosition(R.id.asset_list, direction)
            })
            return
        }
        // Every other action goes through the base class, which dispatches to onUpdate and
        // onAppWidgetOptionsChanged.
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Each id gets its own runCatching, so one failing bind, for example a throwing portfolio
        // load, does not stop the other widgets; the failure is dropped.
        ids.forEach { runCatching { bind(context, manager, it) } }
        // Makes each list call onDataSetChanged on its factory, so the rows match the new totals.
        if (ids.isNotEmpty()) manager.notifyAppWidgetViewDataChanged(ids, R.id.asset_list)
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) {
        super.onAppWidgetOptionsChanged(context, manager, id, options)
        // Only the frame is rebound here; the list data is not notified.
        runCatching { bind(context, manager, id) }
    }

    companion object {
        private const val STEP = "com.garrinex.account.ASSET_WIDGET_STEP"
        /**
         * The request code is the widget id and the data URI carries both id and direction. Prev
         * and next of one widget therefore stay two distinct PendingIntents; identical intents
         * would share one under FLAG_UPDATE_CURRENT and overwrite its extras.
         */
        private fun stepIntent(context: Context, id: Int, direction: Int) = PendingIntent.getBroadcast(
            context,
            id,
            Intent(context, AssetWidgetProvider::class.java)
                .setAction(STEP)
                .setData(Uri.parse("ellatix://assets/step/$id/$direction"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("direction", direction),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        /**
         * Lets other code refresh every placed instance after data changes, using the same
         * sequence as onUpdate.
         */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, AssetWidgetProvider::class.java))
            ids.forEach { runCatching { bind(context, manager, it) } }
            if (ids.isNotEmpty()) manager.notifyAppWidgetViewDataChanged(ids, R.id.asset_list)
        }

        /**
         * Formats cents as a grouped two-decimal amount: 1234567 becomes "12,345.67" and -5050
         * becomes "-50.50".
         */
        private fun money(cents: Long) = "%,.2f".format(Locale.CHINA, cents / 100.0)

        private fun bind(context: Context, manager: AppWidgetManager, id: Int) {
            val accounts = AssetPortfolio.load(context)
            val totals = AssetPortfolio.totals(accounts)
            val prefs = context.getSharedPreferences("garrinex", Context.MODE_PRIVATE)
            // Masking needs both flags, privacy mode on and the eye hidden. The toggle in
            // WidgetActionActivity sets the first and flips the second.
            val hidden = prefs.getBoolean("privacy_on", false) && prefs.getBoolean("eye_hidden", false)
            val white = prefs.getBoolean("white_skin", false)
            val primary = if (white) 0xFF17171A.toInt() else 0xFFEFEFEF.toInt()
            val secondary = if (white) 0xFF545760.toInt() else 0xFFB9BBC2.toInt()
            val views = RemoteViews(context.packageName, R.layout.widget_asset).apply {
                setImageViewResource(R.id.asset_background, if (white) R.drawable.bg_asset_widget_light else R.drawable.bg_asset_widget_dark)
                setTextColor(R.id.asset_title, if (white) 0xFF285FAE.toInt() else 0xFF89B7FF.toInt())
                setTextColor(R.id.asset_prev, primary)
                setTextColor(R.id.asset_next, primary)
                setInt(R.id.asset_total, "setBackgroundResource", if (white) R.drawable.bg_asset_widget_total else R.drawable.bg_asset_widget_total_dark)
                setTextColor(R.id.asset_total, primary)
                setTextColor(R.id.asset_summary, secondary)
                setTextColor(R.id.asset_empty, secondary)
                // A stored null falls back to the default mask text.
                val mask = prefs.getString("mask_text", "隐藏") ?: "隐藏"
                setTextViewText(R.id.asset_total, if (hidden) mask else "¥${money(totals.net)}")
                setTextViewText(R.id.asset_summary, if (hidden) "资产 $mask · 负债 $mask" else "资产 ¥${money(totals.assets)} · 负债 ¥${money(totals.liabilities)}")
                val service = Intent(context, AssetWidgetService::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                // A data URI unique per widget id keeps each widget's service intent distinct, so
                // every list gets its own factory instead of sharing one by intent equality.
                service.data = Uri.parse("ellatix://assets/widget/$id")
                setRemoteAdapter(R.id.asset_list, service)
                // The empty view is shown when the factory reports a count of 0.
                setEmptyView(R.id.asset_list, R.id.asset_empty)
                val open = PendingIntent.getActivity(context, 301, MainActivity.widgetIntent(context, true), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                setOnClickPendingIntent(R.id.asset_title, open)
                setOnClickPendingIntent(R.id.asset_total, open)
                setOnClickPendingIntent(R.id.asset_summary, open)
                setOnClickPendingIntent(R.id.asset_empty, open)
                // The template must be mutable so row fill-in intents can be merged into it. Rows
                // supply an empty fill-in, so a row tap opens the same screen as the header.
                setPendingIntentTemplate(R.id.asset_list, PendingIntent.getActivity(context, 302, MainActivity.widgetIntent(context, true), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                setOnClickPendingIntent(R.id.asset_prev, stepIntent(context, id, -1))
                setOnClickPendingIntent(R.id.asset_next, stepIntent(context, id, 1))
            }
            // Replaces all of this widget's views with the freshly built set.
            manager.updateAppWidget(id, views)
        }
    }
}
