package cn.ellatix.autolab

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garrinex.account.App
import com.garrinex.account.AssetPortfolio
import com.garrinex.account.AutoLedger
import com.garrinex.account.data.AccountRecord
import com.garrinex.account.ui.AccountViewModel
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val store get() = Store.get(app)
    private val cash = AssetPortfolio.create(AssetPortfolio.FUNDS, "现金", "现金", 10_000)
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        AssetPortfolio.save(app, listOf(cash))
    }

    private fun capture(tradeKey: String, at: Long = now, template: String = "tpl") =
        store.insertCapture("com.tencent.mm", Engine.Result().apply {
            status = "matched"; type = "支出"; amount = "12.34"; rule = LocalLearning.RULE
            transactionTime = at
            fields["remark"] = "微信"
            fields["localTradeKey"] = tradeKey
            fields["localTemplate"] = template
            fields["localCandidateType"] = "支出"
            fields["localCandidateAmount"] = "12.34"
        }, "pending", null)

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
    }

    /** Books the capture as the review dialog does; returns the refusal shown, or null. */
    private fun book(id: Long): String? {
        var booked = false
        val toasts = ShadowToast.shownToastCount()
        AutoLedger.save(app, id, "支出", "12.34", "餐饮", cash.id, Runnable { booked = true })
        idleUntil { booked || ShadowToast.shownToastCount() > toasts }
        return if (booked) null else ShadowToast.getTextOfLatestToast()
    }

    private fun <T> onWorker(block: suspend () -> T): T {
        val result = CompletableFuture<T>()
        Thread { try { result.complete(runBlocking { block() }) } catch (e: Throwable) { result.completeExceptionally(e) } }.start()
        idleUntil { result.isDone }
        return try { result.get() } catch (e: ExecutionException) { throw e.cause!! }
    }

    private fun records(): List<AccountRecord> = onWorker { app.db.dao().getAllRecords().first() }
    private fun linkOf(scanId: Long): Long? = app.db.openHelper.readableDatabase
        .query("SELECT record_id FROM auto_ledger_record_link WHERE scan_id=?", arrayOf(scanId))
        .use { if (it.moveToFirst()) it.getLong(0) else null }
    private fun parsed(id: Long) = JSONObject(store.record(id)!!.getString("parsed_json"))
    private fun exported(): JSONObject {
        val bytes = ByteArrayOutputStream()
        store.exportLearning(bytes)
        return JSONObject(bytes.toString("UTF-8"))
    }

    @Test
    fun bookedCaptureIsLinkedAndRefusesItsTradeTwice() {
        val id = capture("trade-1")
        assertNull(book(id))
        val record = records().single()
        assertEquals(12.34, record.amount, 0.0)
        assertEquals(now, record.time)
        assertEquals(record.id.toLong(), linkOf(id))
        assertEquals(8_766L, AssetPortfolio.load(app).single().cents)
        assertEquals("accepted", store.record(id)!!.getString("status"))
        assertTrue(store.capturedAlreadyBooked(app, id))

        // A second capture of the same trade, read a moment later.
        val again = capture("trade-1", now + 2_000)
        assertTrue(store.capturedAlreadyBooked(app, again))
        assertEquals("该笔交易已入账", book(again))
        assertEquals(1, records().size)
    }

    @Test
    fun manualBillLinksOnlyTheCaptureInsideTheWindow() {
        val inside = capture("trade-2")
        val outside = capture("trade-3", now - LocalLearning.MANUAL_BILL_WINDOW - 60_000)
        onWorker { AccountViewModel(app).saveRecord(null, 0, 12.34, "餐饮", "", cash.id) }
        val record = records().single()
        assertEquals(record.id.toLong(), linkOf(inside))
        assertTrue(parsed(inside).getBoolean("manualBillFeedback"))
        assertTrue(store.capturedAlreadyBooked(app, inside))
        assertNull(linkOf(outside))
        assertEquals("pending", store.record(outside)!!.getString("status"))
    }

    @Test
    fun editingALinkedBillRecordsTheCorrection() {
        val id = capture("trade-4")
        assertNull(book(id))
        val record = records().single()
        onWorker { AccountViewModel(app).saveRecord(record, 0, 20.0, "交通", "", cash.id) }
        val row = store.record(id)!!
        assertEquals("corrected", row.getString("status"))
        assertEquals("20.00", row.getString("amount"))
        assertTrue(parsed(id).getBoolean("editedBillFeedback"))
        assertEquals("交通", parsed(id).getString("ledgerCategory"))
        // The template read 12.34, so the edit counts against it.
        assertTrue(exported().getJSONArray("templates").getJSONObject(0).getBoolean("conflict"))
    }

    @Test
    fun confirmationsMakeATrustedTemplateThatRuleUploadJobSends() {
        for (i in 1..Store.TRUSTED_SAMPLES) {
            assertFalse(store.isTrustedTemplate("com.tencent.mm", "tpl"))
            assertNull(book(capture("trade-$i", now - i * 1_000L)))
        }
        assertTrue(store.isTrustedTemplate("com.tencent.mm", "tpl"))
        val sent = RuleUploadJob.shareableTemplate(exported().getJSONArray("templates").getJSONObject(0))
        assertEquals("""{"app":"WECHAT","template":"tpl","samples":3,"conflict":false}""", sent.toString())

        // The recognition page's "误识别" on a later capture of it ends the trust.
        val wrong = capture("trade-9")
        store.feedback(wrong, "false_positive", "支出", "12.34")
        assertFalse(store.isTrustedTemplate("com.tencent.mm", "tpl"))
        assertEquals(1, store.exportLearning(ByteArrayOutputStream()))
        assertTrue(exported().getJSONArray("templates").getJSONObject(0).getBoolean("conflict"))
    }

    @Test
    fun publishedBundleInstallsAndAMalformedOneKeepsIt() {
        assertFalse(store.hasPublishedTemplates())
        store.installPublishedTemplates("""{"templates":[{"app":"WECHAT","template":"pub","samples":9,"conflict":false}]}""")
        assertTrue(store.hasPublishedTemplates())
        assertTrue(store.isTrustedTemplate("com.tencent.mm", "pub"))

        assertThrows(JSONException::class.java) {
            store.installPublishedTemplates("""{"templates":[{"app":"WECHAT","template":"new","samples":1,"conflict":false},{"app":"WECHAT"}]}""")
        }
        assertThrows(JSONException::class.java) { store.installPublishedTemplates("<html>") }
        assertTrue(store.isTrustedTemplate("com.tencent.mm", "pub"))
        assertFalse(store.isTrustedTemplate("com.tencent.mm", "new"))
    }
}
