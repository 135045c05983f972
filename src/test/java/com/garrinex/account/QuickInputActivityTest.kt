package com.garrinex.account

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garrinex.account.data.AccountRecord
import com.garrinex.account.widget.AccountWidgetProvider
import com.garrinex.account.widget.WidgetActionActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickInputActivityTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    /** A cash account holding ¥1000.00. */
    private fun wallet() = AssetPortfolio.save(app, listOf(AssetPortfolio.create(AssetPortfolio.FUNDS, "现金", "钱包", 100_000)))

    private fun records(): List<AccountRecord> = runBlocking { app.db.dao().getAllRecords().first() }

    private fun QuickInputActivity.find(text: String): View {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first { (it as TextView).text.toString() == text }
    }

    /** Types the amount, picks the wallet and confirms, then waits for the save to end. */
    private fun QuickInputActivity.book(amount: String, done: () -> Boolean) {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, "金额", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        (found.single { it is EditText } as EditText).setText(amount)
        find("钱包").performClick()
        (find("确认") as Button).performClick()
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("save did not end")
    }

    @Test
    fun incomeFromTheWidgetIsBookedOnTheAccount() {
        wallet()
        // The widget's 收入 button arrives as the provider's own click action.
        app.sendBroadcast(Intent(app, AccountWidgetProvider::class.java)
            .setAction("com.garrinex.account.WIDGET_CLICK").putExtra("widget_action", "income"))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(QuickInputActivity::class.java.name, started.component!!.className)
        val quick = Robolectric.buildActivity(QuickInputActivity::class.java, started).setup().get()
        quick.find("收入 ¥")
        quick.book("25.5") { quick.isFinishing }
        val record = records().single()
        assertEquals("1 25.5", "${record.type} ${record.amount}")
        assertEquals(102_550L, AssetPortfolio.load(app).single().cents)
    }

    @Test
    fun anOverdrawnOutlayIsRefusedOnTheCardAndCanBeRetried() {
        wallet()
        val trampoline = Robolectric.buildActivity(WidgetActionActivity::class.java,
            Intent().putExtra("widget_action", "outlay")).create().get()
        val quick = Robolectric.buildActivity(QuickInputActivity::class.java,
            shadowOf(trampoline).nextStartedActivity).setup().get()
        quick.find("支出 ¥")
        quick.book("2000") { runCatching { quick.find("资产账户余额不足或已删除") }.isSuccess }
        assertFalse(quick.isFinishing)
        assertEquals(0, records().size)
        // The failed save releases the guard, so a smaller amount goes through.
        quick.book("30") { quick.isFinishing }
        assertEquals("0 30.0", records().single().let { "${it.type} ${it.amount}" })
        assertEquals(97_000L, AssetPortfolio.load(app).single().cents)
    }
}
