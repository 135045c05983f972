package com.garrinex.account

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The colours read Skin.white, so composables using them recompose when the skin changes.
val colorBg: Color get() = if (Skin.white) Color.White else Color(0xFF17171A)
val colorCard: Color get() = if (Skin.white) Color(0xFFF2F2F5) else Color(0xFF232327)
val colorText: Color get() = if (Skin.white) Color(0xFF17191E) else Color(0xFFEFEFEF)
val colorMuted: Color get() = if (Skin.white) Color(0xFF8A8A8E) else Color(0xFF9A9A9A)
val colorAccent = Color(0xFFD0454A)
val colorIncome = Color(0xFF65C58B)

/** 极账的主题：深色或白色皮肤（Skin.white）。 */
@Composable
fun EllatixTheme(content: @Composable () -> Unit) {
    val scheme = if (Skin.white) {
        lightColorScheme(primary = colorAccent, background = colorBg, surface = colorBg, onBackground = colorText, onSurface = colorText)
    } else {
        darkColorScheme(primary = colorAccent, background = colorBg, surface = colorBg, onBackground = colorText, onSurface = colorText)
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
