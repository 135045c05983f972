/*
 * Handles widget taps named by a "widget_action" extra, routes each one and then finishes at once.
 * "income" and "outlay" open QuickInputActivity, and "assets" and any other value open
 * MainActivity with true or false. "toggle" flips the eye-hidden preference and then refreshes the
 * widgets off the main thread.
 */
package com.garrinex.account.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.garrinex.account.MainActivity
import com.garrinex.account.QuickInputActivity

class WidgetActionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent?.getStringExtra("widget_action")) {
            "income", "outlay" -> {
                startActivity(Intent(this, QuickInputActivity::class.java)
                    .putExtra("action_type", if (intent.getStringExtra("widget_action") == "income") 1 else 0))
            }
            "assets" -> {
                startActivity(MainActivity.widgetIntent(this, true))
            }
            "toggle" -> {
                val preferences = getSharedPreferences("garrinex", MODE_PRIVATE)
                preferences.edit()
                    .putBoolean("privacy_on", true)
                    .putBoolean("eye_hidden", !preferences.getBoolean("eye_hidden", false))
                    .apply()
                // apply() has already updated the in-memory preferences, so the refresh reads the
                // new value. It runs on its own thread so the activity can finish without waiting.
                Thread { AccountWidgetProvider.refreshPrivacy(applicationContext) }.start()
            }
            else -> startActivity(MainActivity.widgetIntent(this, false))
        }
        // Runs in every branch, including when the extra is missing.
        finish()
    }
}
