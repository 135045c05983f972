package com.garrinex.account.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garrinex.account.App
import com.garrinex.account.AssetPortfolio
import com.garrinex.account.data.AccountRecord
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountViewModelTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private lateinit var model: AccountViewModel
    private val cash = AssetPortfolio.create(AssetPortfolio.FUNDS, "现金", "现金", 10_000)
    private val card = AssetPortfolio.create(AssetPortfolio.FUNDS, "银行卡", "工资卡", 5_000)

    @Before
    fun setUp() {
        AssetPortfolio.save(app, listOf(cash, card))
        model = AccountViewModel(app)
    }

    // saveRecord may hop to the main thread (its notice), so it runs on a worker while the
    // main looper is idled here.
    private fun <T> onWorker(block: suspend () -> T): T {
        val result = CompletableFuture<T>()
        Thread { try { result.complete(runBlocking { block() }) } catch (e: Throwable) { result.completeExceptionally(e) } }.start()
        while (!result.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return try { result.get() } catch (e: ExecutionException) { throw e.cause!! }
    }

    private fun cents(id: String) = AssetPortfolio.load(app).single { it.id == id }.cents
    private fun records() = onWorker { model.allRecords.first() }
    private fun count(sql: String) = app.db.openHelper.readableDatabase.query(sql).use { it.moveToFirst(); it.getInt(0) }
    private fun addOutlay(): AccountRecord {
        onWorker { model.saveRecord(null, 0, 12.34, "餐饮", "午饭", cash.id) }
        return records().single()
    }

    @Test
    fun newOutlayTakesItsAmountFromTheAccountAndWritesHistory() {
        val record = addOutlay()
        assertEquals(8_766L, cents(cash.id))
        assertEquals(12.34, onWorker { model.totalOutlay.first() }, 0.0)
        assertEquals(1, count("SELECT COUNT(*) FROM bill_feedback_history WHERE record_id=${record.id} AND action='manual_add'"))
    }

    @Test
    fun editToIncomeOnAnotherAccountMovesTheEffect() {
        val record = addOutlay()
        onWorker { model.saveRecord(record, 1, 12.34, "工资", "午饭", card.id) }
        assertEquals(10_000L, cents(cash.id))
        assertEquals(6_234L, cents(card.id))
        assertEquals(1, records().single().type)
        assertEquals(1, count("SELECT COUNT(*) FROM bill_feedback_history WHERE action='manual_edit'"))
    }

    @Test
    fun removeRecordDropsTheEffectWithTheBill() {
        val record = addOutlay()
        onWorker { model.removeRecord(record) }
        assertTrue(records().isEmpty())
        assertEquals(10_000L, cents(cash.id))
        assertEquals(0, count("SELECT COUNT(*) FROM asset_record_effect"))
    }

    @Test
    fun rejectedSavesWriteNothing() {
        fun refused(amount: Double, assetId: String?) =
            runCatching { onWorker { model.saveRecord(null, 0, amount, "餐饮", "", assetId) } }.exceptionOrNull()?.message
        assertEquals("请选择支付方式", refused(12.34, null))
        assertEquals("金额精度不能超过两位小数", refused(12.345, cash.id))
        // The record is inserted before the effect is refused; the transaction takes it back.
        assertEquals("资产账户余额不足或已删除", refused(100.01, cash.id))
        assertTrue(records().isEmpty())
        assertEquals(10_000L, cents(cash.id))
        assertEquals(0.0, onWorker { model.totalIncome.first() }, 0.0)
        assertEquals(0.0, onWorker { model.totalOutlay.first() }, 0.0)
    }
}
