/*
 * Handles quick-entry launches, usually from the home-screen widget. Two widget extras are handled
 * at once and the activity finishes without showing anything. Otherwise a manual-entry card is
 * anchored to the bottom of a full-screen root that closes when tapped. Accepting the card saves
 * the record through the view model in lifecycleScope, refreshes the widgets on the IO dispatcher,
 * then finishes with a fade. Focus on the amount field waits in pendingAmountFocus until the
 * window first gains focus.
 */
package com.garrinex.account

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import cn.ellatix.autolab.ResultCard
import com.garrinex.account.ui.AccountViewModel
import com.garrinex.account.widget.AccountWidgetProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 快记入口：复用应用内的快记面板；窗口第一次获得焦点时再聚焦金额。
 */
class QuickInputActivity : ComponentActivity() {

    /**
     * Built on first access; the cast requires the application to be App.
     */
    internal val vm: AccountViewModel by lazy { AccountViewModel(application as App) }
    /**
     * Holds the card between onCreate and the first window focus, when it is cleared.
     */
    private var pendingAmountFocus: ResultCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 小部件动作：切换隐私眼（toggle_eye）与打开主界面（widget_action=open）。
        if (intent.getBooleanExtra("toggle_eye", false)) {
            val prefs = getSharedPreferences("garrinex", MODE_PRIVATE)
            // 打开隐私总开关并翻转 eye_hidden。
            prefs.edit().putBoolean("privacy_on", true)
                .putBoolean("eye_hidden", !prefs.getBoolean("eye_hidden", false)).apply()
            // 在后台线程刷新小部件的隐私显示。
            Thread { AccountWidgetProvider.refreshPrivacy(applicationContext) }.start()
            // finish() does not end onCreate, so the return is needed to skip building the card.
            finish(); return
        }
        if (intent.getStringExtra("widget_action") == "open") {
            startActivity(MainActivity.widgetIntent(this, false))
            finish(); return
        }
        // Only action_type 1 means income. A missing or other value saves as outlay (type 0).
        val income = intent.getIntExtra("action_type", 0) == 1
        // 全屏透明容器，点空白处关闭；快记卡片贴底显示。
        window.statusBarColor = Color.TRANSPARENT
        // ADJUST_RESIZE shrinks the window for the keyboard, keeping the bottom-anchored card
        // above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val root = FrameLayout(this).apply {
            setOnClickListener { finishWithExit() }
        }
        setContentView(root)
        // Blocks a second accept while a save is in flight. It is reset only on failure, because
        // success finishes the activity.
        var guard = false
        // lateinit lets the listener below refer to the card that the same call creates.
        lateinit var card: ResultCard
        card = ResultCard.manual(
            this,
            income,
            AssetPortfolio.load(this),
            object : ResultCard.ManualActions {
                override fun accept(amount: Double, category: String, assetId: String) {
                    if (guard) return
                    guard = true
                    card.setManualError("")
                    // Runs on the main dispatcher, so the error text and guard are updated on the
                    // UI thread.
                    lifecycleScope.launch {
                        try {
                            vm.saveRecord(null, if (income) 1 else 0, amount, category, "", assetId)
                        } catch (error: CancellationException) {
                            // Rethrown so that cancellation, for example when the activity is
                            // destroyed, ends the coroutine instead of showing as a save error.
                            throw error
                        } catch (error: Exception) {
                            card.setManualError(error.message ?: "保存失败，请重试")
                            guard = false
                            return@launch
                        }
                        // The record is already saved at this point, so runCatching keeps a widget
                        // refresh failure from blocking the exit.
                        withContext(Dispatchers.IO) {
                            runCatching { AccountWidgetProvider.updateAll(applicationContext) }
                        }
                        finishWithExit()
                    }
                }

                override fun cancel() = finishWithExit()
            },
        )
        val insets = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        val density = resources.displayMetrics.density
        // Converts dp to px with rounding. At density 2.75, 18 × 2.75 + 0.5 = 50.0 gives 50 px,
        // and 12 × 2.75 + 0.5 = 33.5 gives 33 px.
        val side = (18f * density + .5f).toInt()
        val vertical = (12f * density + .5f).toInt()
        // The ScrollView wraps its content and sits at the bottom, so a card taller than the
        // resized window can still scroll.
        root.addView(
            insets,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM).apply {
                setMargins(side, vertical, side, vertical)
            },
        )
        pendingAmountFocus = card
        // 金额框的焦点等窗口获得焦点后再给。
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The card is cleared once focusManualAmount returns non-null, so later focus regains do
        // not refocus the amount.
        if (hasFocus) pendingAmountFocus?.focusManualAmount()?.also { pendingAmountFocus = null }
    }

    private fun finishWithExit() {
        finish()
        // 0 means no enter animation. It is called right after finish() so the exit uses
        // fade_scale_out.
        overridePendingTransition(0, R.anim.fade_scale_out)
    }
}
