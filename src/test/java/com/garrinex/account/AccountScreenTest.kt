package com.garrinex.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.garrinex.account.data.AccountRecord
import com.garrinex.account.transfer.LedgerArchive
import com.garrinex.account.widget.WidgetActionActivity
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** A cash account holding ¥1000.00, saved the way the assets page saves. */
    private fun wallet() = AssetPortfolio.save(app, listOf(AssetPortfolio.create(AssetPortfolio.FUNDS, "现金", "钱包", 100_000)))

    private fun walletCents() = AssetPortfolio.load(app).single().cents

    private fun addBill(button: String, amount: String) {
        rule.onNodeWithText(button).performClick()
        rule.onNodeWithText("金额").performTextInput(amount)
        waitFor("钱包")
        rule.onNodeWithText("钱包").performClick()
        rule.onNodeWithText("保存").performClick()
        waitGone("保存")
    }

    private fun insert(type: Int, amount: Double, category: String, time: Long) = runBlocking {
        app.db.dao().insertRecord(AccountRecord(type = type, amount = amount, category = category, remark = "", time = time))
    }

    private fun newIntent(intent: Intent) =
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)

    @Test
    fun addOutlayAndIncomeOnAnAccountShowsTotalsAndBalance() {
        wallet()
        // Without an account the view model's message shows in the editor and nothing is saved.
        rule.onNodeWithText("支出").performClick()
        rule.onNodeWithText("金额").performTextInput("30")
        rule.onNodeWithText("保存").performClick()
        waitFor("请选择支付方式")
        rule.onNodeWithText("钱包").performClick()
        rule.onNodeWithText("保存").performClick()
        waitGone("保存")
        addBill("收入", "100")
        waitFor("+¥100.00")
        rule.onNodeWithText("-¥30.00").assertExists()
        // The totals are flows of their own and may follow the list a moment later.
        waitFor("总收入 ¥100.00")
        waitFor("总支出 ¥30.00")
        waitFor("¥70.00")
        assertEquals(100_000L - 3_000 + 10_000, walletCents())
    }

    @Test
    fun editAndDeleteABillMoveTheAccountBalance() {
        wallet()
        addBill("支出", "20")
        waitFor("-¥20.00")
        rule.onNodeWithText("-¥20.00").performClick()
        waitFor("编辑支出")
        // Typing first, as addBill does: the test dispatcher resumes the editor's account load on the IO
        // thread, and Compose may miss that write until the dialog recomposes (on a device it resumes on main).
        rule.onNodeWithText("金额").performTextClearance()
        rule.onNodeWithText("金额").performTextInput("25")
        waitFor("钱包")
        rule.onNodeWithText("保存").performClick()
        waitFor("-¥25.00")
        assertEquals(100_000L - 2_500, walletCents())

        rule.onNodeWithText("-¥25.00").performClick()
        waitFor("删除")
        rule.onNodeWithText("删除").performClick()
        waitFor("还没有账单")
        assertEquals(100_000L, walletCents())
    }

    @Test
    fun statisticsShowThisMonthPerCategoryAndSwipeToIncome() {
        val (start, _) = currentMonthBounds(System.currentTimeMillis())
        insert(0, 30.0, "餐饮", start)
        insert(0, 50.0, "购物", start + 1)
        insert(0, 99.0, "餐饮", start - 1)
        insert(1, 100.0, "工资", start + 2)
        rule.onNodeWithText("统计").performClick()
        waitFor("本月支出")
        // Last month's bill is left out; the larger category comes first.
        waitFor("¥80.00")
        rule.onNodeWithText("62.5%").assertExists()
        val shopping = rule.onNodeWithText("购物").fetchSemanticsNode().boundsInRoot.top
        val food = rule.onNodeWithText("餐饮").fetchSemanticsNode().boundsInRoot.top
        assertTrue(shopping < food)

        rule.onNodeWithText("本月支出").onParent().performTouchInput { swipeLeft() }
        waitFor("本月收入")
        rule.onNodeWithText("工资").assertExists()
        rule.onNodeWithText("100.0%").assertExists()
    }

    @Test
    fun addAnAccountInTheAssets() {
        rule.onNodeWithText("资产").performClick()
        waitFor("添加账户")
        rule.onNodeWithText("添加账户").performClick()
        rule.onNodeWithText("名称").performTextInput("零花钱")
        rule.onNodeWithText("余额").performTextInput("12.345")
        rule.onNodeWithText("保存").performClick()
        waitFor("请输入有效余额，最多两位小数")
        rule.onNodeWithText("余额").performTextClearance()
        rule.onNodeWithText("余额").performTextInput("12.34")
        rule.onNodeWithText("保存").performClick()
        waitGone("新建账户")
        waitFor("总资产 ¥12.34")
        rule.onNodeWithText("零花钱").assertExists()
        val saved = AssetPortfolio.load(app).single()
        assertEquals(listOf(AssetPortfolio.FUNDS, "现金", "零花钱", 1_234L).toString(),
            listOf(saved.group, saved.kind, saved.name, saved.cents).toString())
    }

    @Test
    fun eyeToggleMasksAmountsAndFollowsTheWidgetToggle() {
        rule.onNodeWithText("总收入 ¥0.00").assertExists()
        rule.onNodeWithText("隐藏金额").performClick()
        waitFor("总收入 隐藏")
        rule.onNodeWithText("总支出 隐藏").assertExists()
        assertEquals(0, rule.onAllNodesWithText("¥0.00").fetchSemanticsNodes().size)
        // The widget flips the same preferences; the screen follows while it is shown.
        Robolectric.buildActivity(WidgetActionActivity::class.java, Intent().putExtra("widget_action", "toggle")).create()
        waitFor("总收入 ¥0.00")
        rule.onNodeWithText("隐藏金额").assertExists()
    }

    @Test
    fun exportWritesTheChosenRangeToThePickedFile() {
        val (start, _) = currentMonthBounds(System.currentTimeMillis())
        insert(0, 12.5, "餐饮", start + 1)
        insert(0, 40.0, "购物", start - 40L * 24 * 3600 * 1000)
        rule.onNodeWithText("菜单").performClick()
        rule.onNodeWithText("数据导出").performClick()
        rule.onNodeWithText("明细导出（CSV）").performClick()
        rule.onNodeWithText("本月").performClick()
        rule.onNodeWithText("导出").performClick()
        rule.waitForIdle()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("text/csv", picker.intent.type)
        // The picker's answer: a document whose stream the host hands out.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A极账.csv")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        waitFor("已导出 1 笔")
        val row = LedgerArchive.read(written.toByteArray()).rows.single()
        assertEquals("餐饮 12.5", "${row.category} ${row.amount}")
    }

    @Test
    fun widgetIntentsOpenTheEditorTheAssetsAndTheUpdates() {
        newIntent(Intent(app, MainActivity::class.java).putExtra("action", "income"))
        waitFor("记一笔收入")
        rule.onNodeWithText("取消").performClick()
        waitGone("记一笔收入")
        newIntent(Intent(app, MainActivity::class.java).putExtra("action", "outlay"))
        waitFor("记一笔支出")
        rule.onNodeWithText("取消").performClick()
        waitGone("记一笔支出")
        newIntent(Intent(app, MainActivity::class.java).setAction("com.garrinex.account.WIDGET_ASSETS"))
        waitFor("添加账户")
        newIntent(Intent(app, MainActivity::class.java).setAction("com.garrinex.account.OPEN_UPDATES"))
        waitFor("应用更新")
    }
}
