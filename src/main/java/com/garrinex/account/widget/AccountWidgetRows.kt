/*
 * Builds the RemoteViews for a scrolling account widget, where position 0 is a balance page and
 * positions 1 to n are one row per asset in list order. Skin, privacy and mask settings and the
 * net total are read once when an instance is built, so later preference changes only show after a
 * new instance replaces it. Each clickable view gets a fill-in intent carrying a "widget_action"
 * extra, which is merged into the collection's click template.
 */
package com.garrinex.account.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.widget.RemoteViews
import com.garrinex.account.AssetBalance
import com.garrinex.account.AssetPortfolio
import com.garrinex.account.R
import java.util.Locale

/** Balance page plus asset rows; row taps only open asset details, never privacy. */
class AccountWidgetRows(
    private val context: Context,
    private val widgetId: Int,
    private val accounts: List<AssetBalance>
) {
    private val prefs = context.getSharedPreferences("garrinex", Context.MODE_PRIVATE)
    /**
     * The widget-specific skin key wins; without it the app-wide skin flag is used, and the
     * default is false.
     */
    private val white = prefs.getBoolean("widget_white_skin", prefs.getBoolean("white_skin", false))
    /**
     * Amounts are masked only when both the privacy switch and the eye toggle are on.
     */
    private val hidden = prefs.getBoolean("privacy_on", false) && prefs.getBoolean("eye_hidden", false)
    private val mask = prefs.getString("mask_text", "隐藏") ?: "隐藏"
    private val net = AssetPortfolio.totals(accounts).net

    /**
     * There is always one more item than there are accounts, so an empty list still shows the
     * balance page.
     */
    val count: Int get() = 1 + accounts.size
    /**
     * The page gets the reserved id Long.MIN_VALUE, and rows take ids from their account id hash.
     */
    fun idAt(position: Int): Long = if (position == 0) Long.MIN_VALUE else accounts[position - 1].id.hashCode().toLong()

    fun viewAt(position: Int): RemoteViews? {
        if (position == 0) {
            return RemoteViews(context.packageName, R.layout.widget_account_page).apply {
                // The white skin uses the dark balance background with white text, and the default
                // skin uses the light one with black text.
                setInt(R.id.balance, "setBackgroundResource", if (white) R.drawable.bg_balance_dark else R.drawable.bg_balance)
                setTextColor(R.id.balance, if (white) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
                setInt(R.id.balance, "setPaintFlags", Paint.FAKE_BOLD_TEXT_FLAG)
                val value = if (hidden) mask else AccountWidgetProvider.formatBalance(net / 100.0)
                // The fitted text is what is displayed, while the content description keeps the
                // unfitted value.
                setTextViewText(R.id.balance, AccountWidgetProvider.fitBalance(context, AppWidgetManager.getInstance(context), widgetId, value))
                setContentDescription(R.id.balance, value)
                setOnClickFillInIntent(R.id.widget_quick_page, Intent().putExtra("widget_action", "open"))
                setOnClickFillInIntent(R.id.balance, Intent().putExtra("widget_action", "toggle"))
                setOnClickFillInIntent(R.id.btn_outlay, Intent().putExtra("widget_action", "outlay"))
                setOnClickFillInIntent(R.id.btn_income, Intent().putExtra("widget_action", "income"))
            }
        }
        // Any position past the last account yields null, not an exception.
        val account = accounts.getOrNull(position - 1) ?: return null
        return RemoteViews(context.packageName, R.layout.widget_account_asset_row).apply {
            setTextColor(R.id.account_row_amount, if (white) 0xFF17191E.toInt() else 0xFFEFEFEF.toInt())
            setImageViewResource(R.id.account_row_icon, AssetBrandIcons.forAccount(account))
            setContentDescription(R.id.account_row_icon, account.name)
            // For example, 123456 cents is formatted as "¥1,234.56", with comma grouping from the
            // China locale.
            setTextViewText(R.id.account_row_amount, if (hidden) mask else "¥" + String.format(Locale.CHINA, "%,.2f", account.cents / 100.0))
            setOnClickFillInIntent(R.id.account_row_root, Intent().putExtra("widget_action", "assets"))
        }
    }
}
