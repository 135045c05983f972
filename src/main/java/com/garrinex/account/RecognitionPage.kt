/*
 * Builds the recognition settings screen as a ComposeView. It first loads the saved white_skin
 * flag into Skin.white, then colours the status and navigation bars with colorBg and sets their
 * icon-contrast flags to match the skin.
 */
package com.garrinex.account

import android.content.Context
import android.view.View
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import cn.ellatix.autolab.MainActivity

/** 自动识别设置页的 Compose 视图。 */
object RecognitionPage {
    @JvmStatic
    fun create(activity: MainActivity): ComposeView {
        // 按保存的皮肤同步状态栏和导航栏
        Skin.white = activity.getSharedPreferences("garrinex", Context.MODE_PRIVATE)
            .getBoolean("white_skin", false)
        activity.window.statusBarColor = colorBg.toArgb()
        activity.window.navigationBarColor = colorBg.toArgb()
        // The white skin adds the light-bar flags so the bar icons draw dark. Otherwise only those
        // two bits are masked off, and other visibility flags are kept.
        activity.window.decorView.systemUiVisibility = if (Skin.white) {
            activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            activity.window.decorView.systemUiVisibility and
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
        }
        return ComposeView(activity).apply { setContent { EllatixTheme { RecognitionSettings(activity) } } }
    }
}
