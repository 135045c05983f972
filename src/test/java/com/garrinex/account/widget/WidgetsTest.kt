package com.garrinex.account.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garrinex.account.App
import com.garrinex.account.AssetPortfolio
import com.garrinex.account.R
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * The home screen's side: like a launcher it applies widget views inside an AppWidgetHostView
 * (inline lists need one) and lands partial updates on them, recording which widget got one.
 */
@Implements(AppWidgetManager::class)
class WidgetHost : ShadowAppWidgetManager() {
    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        super.updateAppWidget(appWidgetId, views)
        val host = AppWidgetHostView(RuntimeEnvironment.getApplication())
        host.addView(views.apply(RuntimeEnvironment.getApplication(), host))
        shown[appWidgetId] = host.getChildAt(0)
    }

    @Implementation
    fun partiallyUpdateAppWidget(id: Int, views: RemoteViews) {
        partial += id
        shown[id]?.let { views.reapply(RuntimeEnvironment.getApplication(), it) }
    }

    companion object {
        val shown = ConcurrentHashMap<Int, View>()
        val partial: MutableList<Int> = Collections.synchronizedList(mutableListOf())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetHost::class])
class WidgetsTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val host get() = shadowOf(AppWidgetManager.getInstance(app))

    /** ¥1000.00 cash and ¥300.50 owed on a credit card: net ¥699.50. */
    private fun accounts() = AssetPortfolio.save(app, listOf(
        AssetPortfolio.create(AssetPortfolio.FUNDS, "现金", "钱包", 100_000),
        AssetPortfolio.create(AssetPortfolio.CREDIT, "信用卡", "招行信用卡", 30_050)))

    /** A widget bound to the provider, updated the way the launcher asks for it. */
    private fun place(provider: AppWidgetProvider, id: Int): Int {
        host.addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(app, provider.javaClass) })
        provider.onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        return id
    }

    /** The account widget binds on its worker thread, so its views are polled. */
    private fun <T> waitFor(read: () -> T?): T {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            runCatching(read).getOrNull()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("widget not updated")
    }

    private fun text(view: View, id: Int) = view.requireViewById<TextView>(id).text.toString()

    private fun item(id: Int, position: Int): View {
        val list = WidgetHost.shown.getValue(id).requireViewById<ListView>(R.id.widget_list)
        return list.adapter.getView(position, null, list)
    }

    private fun click(action: String) = app.sendBroadcast(Intent(app, AccountWidgetProvider::class.java)
        .setAction("com.garrinex.account.WIDGET_CLICK").putExtra("widget_action", action))

    @Test
    fun accountWidgetShowsTheBalanceAndAssetRowsAndTheToggleMasksThem() {
        accounts()
        val id = place(AccountWidgetProvider(), 3)
        waitFor { text(item(id, 0), R.id.balance).takeIf { it == "699.50" } }
        assertEquals("¥300.50", text(item(id, 2), R.id.account_row_amount))
        // Tapping the balance flips the privacy eye; the list is rebuilt in place.
        click("toggle")
        waitFor { text(item(id, 0), R.id.balance).takeIf { it == "隐藏" } }
        assertEquals("隐藏", text(item(id, 1), R.id.account_row_amount))
        click("toggle")
        waitFor { text(item(id, 0), R.id.balance).takeIf { it == "699.50" } }
    }

    @Test
    fun assetWidgetListsAccountsWithTotalsAndStepsThroughThem() {
        accounts()
        val id = place(AssetWidgetProvider(), 7)
        val view = host.getViewFor(id)
        assertEquals("¥699.50", text(view, R.id.asset_total))
        assertEquals("资产 ¥1,000.00 · 负债 ¥300.50", text(view, R.id.asset_summary))
        // The rows come from the service the widget's list is bound to.
        val factory = Robolectric.setupService(AssetWidgetService::class.java)
            .onGetViewFactory(Intent(app, AssetWidgetService::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        factory.onCreate()
        assertEquals(2, factory.count)
        val row = factory.getViewAt(1)!!.apply(app, null)
        assertEquals("招行信用卡 ¥300.50", text(row, R.id.asset_row_name) + " " + text(row, R.id.asset_row_balance))

        WidgetHost.partial.clear()
        view.requireViewById<View>(R.id.asset_next).performClick()
        view.requireViewById<View>(R.id.asset_prev).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(id, id), WidgetHost.partial.toList())
        // A step from a widget that is no longer bound is dropped.
        app.sendBroadcast(Intent(app, AssetWidgetProvider::class.java).setAction("com.garrinex.account.ASSET_WIDGET_STEP")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 99).putExtra("direction", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, WidgetHost.partial.size)
    }
}
