/*
 * Drives the account home-screen widget: each update reads asset balances into a shared cache,
 * then binds every widget with a themed background, a list of rows and click handlers. On Android
 * 12 and later the rows are built inline from AccountWidgetRows, while earlier versions hand the
 * list to AccountWidgetService. Row clicks come back to onReceive through one broadcast template
 * and open quick input or the main screen, or flip balance privacy. Updates and toggles run on one
 * background thread under goAsync, and the cache is read and written only under widgetLock.
 */
package com.garrinex.account.widget

import android.app.ActivityOptions
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ScaleXSpan
import android.util.TypedValue
import android.widget.RemoteViews
import com.garrinex.account.AssetBalance
import com.garrinex.account.AssetPortfolio
import com.garrinex.account.MainActivity
import com.garrinex.account.QuickInputActivity
import com.garrinex.account.R
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.floor

class AccountWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * A single thread runs refreshes and privacy toggles one at a time, in the order they were
         * queued.
         */
        private val updates: ExecutorService = Executors.newSingleThreadExecutor()
        private val widgetLock = Any()
        /**
         * Cached asset list for the rows; null means not loaded yet, and refresh replaces it on
         * each update.
         */
        private var lastAccounts: List<AssetBalance>? = null
        private const val ACTION_CLICK = "com.garrinex.account.WIDGET_CLICK"
        /**
         * Any failure while loading assets gives an empty list, so the widget still draws its
         * rows.
         */
        private fun readAccounts(context: Context): List<AssetBalance> = runCatching { AssetPortfolio.load(context) }.getOrDefault(emptyList())

        /**
         * Returns the cached list if present, otherwise loads and stores it. A cached list stays
         * in use until the next refresh replaces it.
         */
        internal fun cachedAccounts(context: Context): List<AssetBalance> = synchronized(widgetLock) {
            lastAccounts ?: readAccounts(context).also { lastAccounts = it }
        }

        private fun widgetIds(
            context: Context,
            manager: AppWidgetManager
        ): IntArray = manager.getAppWidgetIds(ComponentName(context, AccountWidgetProvider::class.java))

        /**
         * Each step has its own runCatching, so a failure in this widget's refresh still lets the
         * asset widgets update.
         */
        fun updateAll(context: Context) {
            runCatching {
                val manager = AppWidgetManager.getInstance(context)
                refresh(context, manager, widgetIds(context, manager))
            }
            runCatching { AssetWidgetProvider.updateAll(context) }
        }

        /**
         * Holding widgetLock for the whole pass keeps cachedAccounts, called while rows are built,
         * from loading a second copy mid-refresh.
         */
        private fun refresh(
            context: Context,
            manager: AppWidgetManager,
            ids: IntArray
        ) = synchronized(widgetLock) {
            // 只有存在收支详情组件时才读取资产
            lastAccounts = if (ids.isNotEmpty()) readAccounts(context) else null
            // Each widget is bound in its own runCatching, so one failing id does not stop the
            // rest.
            ids.forEach { id -> runCatching { bindWidget(context, manager, id) } }
        }

        /**
         * Used after a privacy toggle: it rebuilds the rows from the cached accounts without
         * reloading assets.
         */
        internal fun refreshPrivacy(context: Context) {
            runCatching {
                val manager = AppWidgetManager.getInstance(context)
                synchronized(widgetLock) {
                    val ids = widgetIds(context, manager)
                    // On Android 12 and later only the list adapter is replaced through a partial
                    // update. Older versions ask the collection service to reload its data.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ids.forEach { id ->
                        runCatching {
                            manager.partiallyUpdateAppWidget(
                                id,
                                RemoteViews(context.packageName, R.layout.widget_account).apply {
                                    setInlineRows(context, this, id)
                                }
                            )
                        }
                    } else if (ids.isNotEmpty()) {
                        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
                    }
                }
            }
            runCatching { AssetWidgetProvider.updateAll(context) }
        }

        /**
         * Row positions whose viewAt is null are left out. idAt supplies the stable ids, and the
         * builder declares two view types.
         */
        private fun setInlineRows(
            context: Context,
            views: RemoteViews,
            id: Int
        ) {
            val rows = AccountWidgetRows(context, id, cachedAccounts(context))
            views.setRemoteAdapter(
                R.id.widget_list,
                RemoteViews.RemoteCollectionItems.Builder()
                    .setHasStableIds(true)
                    .setViewTypeCount(2)
                    .also { items ->
                        repeat(rows.count) { position ->
                            rows.viewAt(position)?.let { items.addItem(rows.idAt(position), it) }
                        }
                    }
                    .build()
            )
        }

        /**
         * Rebuilds one widget completely. The template and root click intents are set before
         * updateAppWidget pushes the views.
         */
        private fun bindWidget(
            context: Context,
            mgr: AppWidgetManager,
            id: Int
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_account)
            val prefs = context.getSharedPreferences("garrinex", Context.MODE_PRIVATE)
            // widget_white_skin wins when set; otherwise white_skin decides, defaulting to false.
            // For example, with only white_skin=true set, the light background is used.
            val white = prefs.getBoolean("widget_white_skin", prefs.getBoolean("white_skin", false))
            views.setInt(R.id.widget_root, "setBackgroundResource", if (white) R.drawable.bg_asset_widget_light else R.drawable.bg_asset_widget_dark)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setInlineRows(context, views, id)
            } else {
                views.setRemoteAdapter(
                    R.id.widget_list,
                    Intent(context, AccountWidgetService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .apply { data = Uri.parse("ellatix://combined-widget/$id") }
                )
            }
            // Row fill-in intents add widget_action to this template, which is why the
            // PendingIntent below must be mutable. The id serves as both the request code and the
            // URI, giving each widget its own PendingIntent.
            val itemIntent = Intent(context, AccountWidgetProvider::class.java).apply {
                action = ACTION_CLICK
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                data = Uri.parse("ellatix://combined-widget/action/$id")
            }
            views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getBroadcast(context, id, itemIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            // Tapping outside the list opens the main screen, using request code 50 like the
            // "open" action.
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 50, MainActivity.widgetIntent(context, false), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            mgr.updateAppWidget(id, views)
            // Before Android 12, the service-backed list is told to reload after the new views are
            // applied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                mgr.notifyAppWidgetViewDataChanged(intArrayOf(id), R.id.widget_list)
            }
        }

        /**
         * Whole finite values print without decimals, while others get two: 12.0 gives "12" and
         * 12.5 gives "12.50".
         */
        internal fun formatBalance(value: Double): String {
            return if (value == floor(value) && !value.isInfinite()) value.toLong().toString() else String.format(Locale.ROOT, "%.2f", value)
        }

        /**
         * Shrinks the text horizontally to fit the widget. The width in dp comes from the options
         * (max width in landscape, min width otherwise), minus 42 dp, converted to pixels and
         * compared with the text measured in bold at 26sp. For example, 120 dp at density 2 leaves
         * 156 px, so text measuring 200 px gets ScaleXSpan(0.78).
         */
        internal fun fitBalance(context: Context, mgr: AppWidgetManager, id: Int, text: String): CharSequence {
            if (text.isEmpty()) return text
            // If the options cannot be read, the empty bundle falls back to the 120 dp default
            // width.
            val options = try { mgr.getAppWidgetOptions(id) } catch (e: RuntimeException) { Bundle() }
            val key = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            } else {
                AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
            }
            // A missing or non-positive width also becomes 120.
            val width = options.getInt(key, 120).takeIf { it > 0 } ?: 120
            val metrics = context.resources.displayMetrics
            val available = (width - 42).coerceAtLeast(1) * metrics.density
            // If the bundled font fails to load, measuring uses the default typeface instead.
            val base = try { context.resources.getFont(R.font.zcool_kuailie) } catch (e: RuntimeException) { Typeface.DEFAULT }
            val paint = Paint(Paint.FAKE_BOLD_TEXT_FLAG).apply {
                typeface = Typeface.create(base, Typeface.BOLD)
                textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26f, metrics)
            }
            val measured = paint.measureText(text)
            // Text that already fits is returned unchanged, and a zero measurement avoids dividing
            // by zero.
            if (measured <= available || measured <= 0f) return text
            return SpannableString(text).also { spannable -> spannable.setSpan(ScaleXSpan((available / measured).coerceAtMost(1f)), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
    }

    /**
     * After a resize, only this widget is rebuilt, through the same background path as a regular
     * update.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * Row clicks carry widget_action: "income" opens quick input with type 1, "outlay" with type
     * 0, "assets" and "open" go to the main screen, and "toggle" flips privacy. Unknown actions do
     * nothing. Broadcasts other than the click and BALANCE_TOGGLE go to the base class, which
     * dispatches onUpdate and the other callbacks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_CLICK) {
            when (intent.getStringExtra("widget_action")) {
                "income" -> launchFromWidget(
                    context,
                    QuickInputActivity::class.java,
                    if (intent.getStringExtra("widget_action") == "income") 1 else 0
                )
                "outlay" -> launchFromWidget(
                    context,
                    QuickInputActivity::class.java,
                    if (intent.getStringExtra("widget_action") == "income") 1 else 0
                )
                "assets" -> launchFromWidget(context, MainActivity::class.java, -1, true)
                "open" -> launchFromWidget(context, MainActivity::class.java, -1, intent.getStringExtra("widget_action") == "assets")
                "toggle" -> togglePrivacy(context)
            }
        } else if (intent.action == "com.garrinex.account.BALANCE_TOGGLE") {
            togglePrivacy(context)
        } else super.onReceive(context, intent)
    }

    /**
     * Turns privacy on and flips eye_hidden. apply updates the in-memory preferences at once, so
     * the queued refresh sees the new value.
     */
    private fun togglePrivacy(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("garrinex", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("privacy_on", true)
            .putBoolean("eye_hidden", !prefs.getBoolean("eye_hidden", false)).apply()
        runAsync { refreshPrivacy(app) }
    }

    /**
     * goAsync keeps the broadcast alive after onReceive returns, and finish runs in finally so the
     * receiver is released even if work throws.
     */
    private fun runAsync(work: () -> Unit) {
        val pending = goAsync()
        updates.execute {
            try {
                work()
            } finally {
                pending?.finish()
            }
        }
    }

    /**
     * Request codes stay distinct per target: 50 for the main screen, 51 for outlay, 52 for income
     * and 53 for assets. This way FLAG_UPDATE_CURRENT never overwrites another target's extras.
     */
    private fun launchFromWidget(context: Context, activity: Class<*>, type: Int, assets: Boolean = false) {
        val target = if (type < 0) MainActivity.widgetIntent(context, assets)
            else Intent(context, activity).putExtra("action_type", type)
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val request = if (assets) 53 else if (type < 0) 50 else type + 51
        val pending = PendingIntent.getActivity(
            context,
            request,
            target,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val options = ActivityOptions.makeBasic()
        // From Android 14 on, the activity launch from this receiver must opt in to background
        // activity starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            options.setPendingIntentBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
            )
        }
        try {
            // A cancelled PendingIntent is ignored, and nothing opens.
            pending.send(context, 0, null, null, null, null, options.toBundle())
        } catch (_: PendingIntent.CanceledException) {
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The application context is used because the work finishes after this receiver call
        // returns.
        val app = context.applicationContext
        runAsync { refresh(app, appWidgetManager, appWidgetIds) }
    }
}
