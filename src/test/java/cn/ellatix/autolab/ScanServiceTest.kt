package cn.ellatix.autolab

import android.app.AlertDialog
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garrinex.account.App
import com.garrinex.account.AssetPortfolio
import com.garrinex.account.AutoLedger
import com.garrinex.account.CaptureReviewActivity
import com.google.android.accessibility.selecttospeak.SelectToSpeakService
import java.time.Duration
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScanServiceTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val store get() = Store.get(app)
    private val wallet = AssetPortfolio.create(AssetPortfolio.FUNDS, "微信", "微信零钱", 10_000)
    private lateinit var service: SelectToSpeakService

    @Before
    fun setUp() {
        AssetPortfolio.save(app, listOf(wallet))
        Store.prefs(app).edit().putBoolean("enabled", true).commit()
        service = Robolectric.setupService(SelectToSpeakService::class.java)
        service.onServiceConnected()
    }

    // ScanService.live is static: the service ends as the system ends it, or later test classes see it.
    @After
    fun tearDown() = service.onDestroy()

    /** Sets the active window to a page of the app and lets the debounced pass read it. */
    private fun page(pkg: String, window: Int, vararg texts: String) {
        val root = AccessibilityNodeInfo.obtain().apply { packageName = pkg }
        shadowOf(root).setAccessibilityWindowInfo(AccessibilityWindowInfo.obtain().also { shadowOf(it).setId(window) })
        for (text in texts) shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { this.text = text; isVisibleToUser = true })
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScanService.DEBOUNCE_MS + 50))
    }

    private fun wechatPay(window: Int = 1) = page("com.tencent.mm", window, "支付成功", "便利店", "¥12.34", "完成")

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
    }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun tap(root: View, label: String) =
        views(root).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()

    /** The accessibility button asks for an explicit capture. */
    private fun pressButton() {
        ReflectionHelpers.callInstanceMethod<Any>(service.accessibilityButtonController, "dispatchAccessibilityButtonClicked")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun balance() = AssetPortfolio.load(app).single { it.id == wallet.id }.cents
    private fun captures() = store.recentCaptures(0)
    private fun startedIntent(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun wechatPaymentPageIsOfferedOnceAndConfirmBooksIt() {
        wechatPay()
        val id = service.overlayId
        val row = store.record(id)!!
        assertEquals("pending", row.getString("status"))
        assertTrue(JSONObject(row.getString("parsed_json")).getString("rule").startsWith("WECHAT_AUTO_PAY_SUCCESS"))

        // The same page read again is neither stored again nor offered on a second card.
        wechatPay()
        assertEquals(1, captures().size)
        assertEquals(id, service.overlayId)

        tap(service.card!!, "确认")
        idleUntil { service.overlayId == -1L }
        assertTrue(AutoLedger.contains(app, id))
        assertEquals(10_000L - 1_234L, balance())
        assertEquals("accepted", store.record(id)!!.getString("status"))
    }

    @Test
    fun cancelBlocksTheCaptureUntilThePageChanges() {
        wechatPay()
        val id = service.overlayId
        tap(service.card!!, "取消")
        assertEquals(-1L, service.overlayId)

        wechatPay()
        assertEquals(-1L, service.overlayId)

        page("com.tencent.mm", 2, "微信", "通讯录")
        wechatPay()
        assertEquals(id, service.overlayId)
        assertEquals(1, captures().size)
    }

    @Test
    fun nothingIsProcessedWhileRecognitionIsOffOrPaused() {
        Store.prefs(app).edit().putBoolean("enabled", false).commit()
        wechatPay()
        pressButton()
        Store.prefs(app).edit().putBoolean("enabled", true).commit()
        service.pause()
        wechatPay(window = 3)
        assertEquals(0, captures().size)
        assertEquals(-1L, service.overlayId)

        service.resume()
        wechatPay(window = 4)
        assertEquals(1, captures().size)
    }

    @Test
    fun poorlyReadExplicitCaptureOpensCaptureReviewWhoseSaveBooksIt() {
        // A capture asked on the gallery is refused with the reason and stores nothing.
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { packageName = "com.android.gallery3d" })
        pressButton()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("相册"))
        assertEquals(0, captures().size)

        val root = AccessibilityNodeInfo.obtain().apply { packageName = "com.tencent.mm" }
        shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { text = "付款"; isVisibleToUser = true })
        shadowOf(service).setRootInActiveWindow(root)
        pressButton()

        val intent = startedIntent()
        assertEquals(CaptureReviewActivity::class.java.name, intent.component!!.className)
        val id = intent.getLongExtra("capture_id", -1)
        val parsed = JSONObject(store.record(id)!!.getString("parsed_json"))
        assertTrue(parsed.getBoolean("captureReview"))
        assertEquals("readable", parsed.getString("captureQuality"))

        val activity = Robolectric.buildActivity(CaptureReviewActivity::class.java, intent).setup().get()
        val decor = activity.window.decorView
        idleUntil { views(decor).any { it is ResultCard } }
        val card = views(decor).first { it is ResultCard }
        views(card).filterIsInstance<EditText>().single().setText("8.80")
        tap(card, "微信零钱")
        tap(card, "确认")
        idleUntil { activity.isFinishing }
        assertTrue(AutoLedger.contains(app, id))
        assertEquals(10_000L - 880L, balance())
    }

    @Test
    fun bankSmsNotificationYieldsItsCapture() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms")
        val at = LocalDateTime.now()
        val body = "【建设银行】您尾号1234的储蓄卡${at.monthValue}月${at.dayOfMonth}日${at.hour}时" +
            String.format("%02d", at.minute) + "分支出人民币25.00元，余额100.00元。"
        val notification = Notification.Builder(app, "sms").setContentTitle("95533").setContentText(body).build()
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED).apply {
            packageName = "com.android.mms"; parcelableData = notification
        })

        val row = captures().single()
        assertEquals(BankSmsReceipt.RULE, row.getString("rule"))
        assertEquals("25.00", row.getString("amount"))
        assertEquals(row.getLong("id"), service.overlayId)
    }

    @Test
    fun postCheckoutReviewIsRefusedFiveMinutesAfterItsPageWasEntered() {
        val result = Engine.Result().apply { status = "matched"; fields["route"] = "taobao-post-checkout-review" }
        val entered = System.currentTimeMillis()
        assertTrue(TaobaoRecency.allow("com.taobao.taobao", result, listOf("支付成功"), entered))
        assertFalse(TaobaoRecency.allow("com.taobao.taobao", result, listOf("支付成功"), entered + TaobaoRecency.RECENT))
    }

    @Test
    fun transferOpensTheEditDialogThatBooksOrMarksFalsePositive() {
        page("com.tencent.mm", 5, "还款成功", "招商银行信用卡", "¥500.00", "完成")
        val booked = startedIntent()
        assertEquals(MainActivity::class.java.name, booked.component!!.className)
        val id = booked.getLongExtra("edit", -1)
        assertEquals(-1L, service.overlayId)
        val editor = Robolectric.buildActivity(MainActivity::class.java, booked).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { editor.isFinishing }
        assertTrue(AutoLedger.contains(app, id))

        page("com.tencent.mm", 6, "还款成功", "招商银行信用卡", "¥300.00", "完成")
        val rejected = startedIntent()
        val other = rejected.getLongExtra("edit", -1)
        Robolectric.buildActivity(MainActivity::class.java, rejected).setup()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("false_positive", store.record(other)!!.getString("status"))
        assertTrue(!AutoLedger.contains(app, other))
    }
}
