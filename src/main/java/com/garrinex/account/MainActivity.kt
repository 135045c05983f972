/*
 * Hosts the account app's Compose screen and turns incoming intents into state that screen
 * observes. onCreate copies the saved skin flag into Skin.white before the status bar colour and
 * the content read it, refreshes widgets on a background thread, and routes the launch intent.
 * onNewIntent routes later intents the same way. handleIntent writes one of three mutable states
 * passed to AccountScreen, and widgetIntent builds the intents whose actions it recognises.
 */
package com.garrinex.account

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import cn.ellatix.autolab.RuleSync
import com.garrinex.account.ui.AccountViewModel
import com.garrinex.account.ui.AccountViewModelFactory
import com.garrinex.account.widget.AccountWidgetProvider

class MainActivity : ComponentActivity() {

    private val vm: AccountViewModel by viewModels {
        AccountViewModelFactory(application as App)
    }

    /**
     * Null means no quick action. An "income" extra becomes 1, "outlay" becomes 0, and any other
     * value resets it to null.
     */
    private val quickActionState = mutableStateOf<Int?>(null)
    /**
     * Stays null until a widget intent arrives, then holds true for the assets widget and false
     * for the home one.
     */
    private val widgetDestination = mutableStateOf<Boolean?>(null)
    private val openUpdate = mutableStateOf(false)
    override fun onResume() {
        super.onResume()
        RuleSync.check(this)
        AppUpdateJob.notifyAvailable(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the status bar colour and the theme read Skin.white.
        getSharedPreferences("garrinex", MODE_PRIVATE).getBoolean("white_skin", false).let { Skin.white = it }
        Thread { AccountWidgetProvider.updateAll(applicationContext) }.start()
        handleIntent(intent)
        window.statusBarColor = if (Skin.white) Color.WHITE else Color.parseColor("#17171A")
        // Dark status bar icons on the white skin
        window.decorView.systemUiVisibility =
            if (Skin.white) window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        setContent {
            EllatixTheme {
                AccountScreen(vm, quickActionState, widgetDestination, openUpdate)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.action == "com.garrinex.account.OPEN_UPDATES") {
            // Clearing the action means that reading this intent again no longer matches the
            // updates action.
            intent.action = null
            openUpdate.value = true
            return
        }
        if (intent?.action == WIDGET_HOME || intent?.action == WIDGET_ASSETS) {
            widgetDestination.value = intent.action == WIDGET_ASSETS
            return
        }
        intent?.getStringExtra("action")?.let { quickActionState.value = if (it == "income") 1 else if (it == "outlay") 0 else null }
    }

    companion object {
        private const val WIDGET_HOME = "com.garrinex.account.WIDGET_HOME"
        private const val WIDGET_ASSETS = "com.garrinex.account.WIDGET_ASSETS"

        /**
         * SINGLE_TOP with CLEAR_TOP lets an existing instance receive the intent through
         * onNewIntent.
         */
        internal fun widgetIntent(context: Context, assets: Boolean) = Intent(context, MainActivity::class.java)
            .setAction(if (assets) WIDGET_ASSETS else WIDGET_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
