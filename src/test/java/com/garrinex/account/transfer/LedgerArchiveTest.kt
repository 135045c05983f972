package com.garrinex.account.transfer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.garrinex.account.App
import com.garrinex.account.ExportFormat
import com.garrinex.account.MainActivity
import com.garrinex.account.exportLedger
import com.garrinex.account.data.AccountRecord
import com.garrinex.account.ledgerSnapshot
import com.garrinex.account.loadImportFile
import com.garrinex.account.mergeLedger
import com.garrinex.account.transfer.LedgerArchive.Row
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LedgerArchiveTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences("garrinex", Context.MODE_PRIVATE)

    private fun at(month: Int, day: Int, hour: Int, millis: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(2026, month - 1, day, hour, 0, 0); set(Calendar.MILLISECOND, millis) }.timeInMillis

    // The month's first instant is in range, the next month's first instant is not.
    private val payday = Row(0, 1, 12000.0, "工资", "", at(5, 1, 0))
    private val lunch = Row(0, 0, 30.5, "餐饮", "午饭, \"面\"\n加蛋 <&>", at(5, 3, 12, 250))
    private val metro = Row(0, 0, 10000000.25, "交通", "地铁", at(6, 1, 0))
    private val rent = Row(0, 0, 3000.0, "住房", "四月", at(4, 30, 23, 999))

    private fun seed(vararg rows: Row) = runBlocking {
        rows.forEach { app.db.dao().insertRecord(AccountRecord(type = it.type, amount = it.amount, category = it.category, remark = it.remark, time = it.time)) }
    }

    // Room refuses to clear tables on the main thread, which the test runs on.
    private fun clear() = runBlocking(Dispatchers.IO) { app.db.clearAllTables() }

    private fun ledger() = ledgerSnapshot(app).map { it.copy(id = 0) }

    // Writes an export the way the export dialog does and returns its count and bytes.
    private fun export(format: ExportFormat, bounds: Pair<Long, Long>? = null): Pair<Int, ByteArray> {
        val uri = Uri.parse("content://test.files/export.${format.extension}")
        val output = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, output)
        val count = runBlocking { exportLedger(app, format, bounds, uri, prefs) }
        return count to output.toByteArray()
    }

    private fun backup(): ByteArray = export(ExportFormat.JSON).second

    private fun registered(bytes: ByteArray): Uri {
        val uri = Uri.parse("content://test.files/${bytes.contentHashCode()}")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        return uri
    }

    @Test
    fun importFromTheMainMenuMergesAJsonBackupIntoAnEmptyLedger() {
        seed(payday, lunch, metro)
        val file = registered(backup())
        clear()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        compose.onNodeWithText("菜单").performClick()
        compose.onNodeWithText("数据导入").performClick()
        compose.onNodeWithText("选择导入文件").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        compose.waitUntil(20_000) { compose.onAllNodesWithText("预计新增 3 笔，跳过重复 0 笔").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("确认合并导入").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("导入完成：新增 3 笔，跳过重复 0 笔。").fetchSemanticsNodes().isNotEmpty() }

        assertEquals(listOf(payday, lunch, metro), ledger())
    }

    @Test
    fun mergeDeduplicatesByCountAndRestoresSettingsOnlyWhenAsked() = runBlocking<Unit> {
        seed(lunch, lunch, payday)
        prefs.edit().putString("mask_text", "***").putBoolean("privacy_on", true).commit()
        val parsed = LedgerArchive.read(backup())
        clear()
        seed(lunch)
        prefs.edit().clear().commit()

        // Two equal rows in the file against one in the ledger add one.
        val first = mergeLedger(app, parsed, false)
        assertEquals(2 to 1, first.added to first.skipped)
        assertNull(prefs.getString("mask_text", null))

        // The same file again adds nothing.
        val second = mergeLedger(app, parsed, true)
        assertEquals(0 to 3, second.added to second.skipped)
        assertEquals(listOf(payday, lunch, lunch), ledger())
        assertEquals("***", prefs.getString("mask_text", null))
        assertTrue(prefs.getBoolean("privacy_on", false))
    }

    @Test
    fun csvAndXlsxOfAMonthReadBackToTheSameRows() {
        seed(rent, payday, lunch, lunch, metro)
        val may = at(5, 1, 0) to at(6, 1, 0)

        val (csvCount, csv) = export(ExportFormat.CSV, may)
        assertEquals(3, csvCount)
        assertEquals(listOf(payday, lunch, lunch), LedgerArchive.read(csv).rows)
        val (xlsxCount, xlsx) = export(ExportFormat.XLSX, at(5, 2, 0) to at(6, 2, 0))
        assertEquals(3, xlsxCount)
        assertEquals(listOf(lunch, lunch, metro), LedgerArchive.read(xlsx).rows)

        // The summary sheet counts and totals each category.
        val parts = mutableMapOf<String, String>()
        ZipInputStream(ByteArrayInputStream(xlsx)).use { zip ->
            while (true) parts[(zip.nextEntry ?: break).name] = zip.readBytes().toString(Charsets.UTF_8)
        }
        val summary = parts.getValue("xl/worksheets/sheet2.xml")
        assertTrue(summary, Regex("餐饮.*?<v>2</v>.*?<v>61.0</v>").containsMatchIn(summary))
        assertTrue(summary, "<v>10000000.25</v>" in summary)
    }

    @Test
    fun truncatedOrForeignFilesAreRefusedWithTheirMessageAndTheLedgerIsUnchanged() = runBlocking<Unit> {
        seed(payday, lunch)
        val json = backup()
        val csv = export(ExportFormat.CSV).second
        val xlsx = export(ExportFormat.XLSX).second
        val foreignGroup = JSONObject(String(json)).apply { getJSONObject("preferences").put("other_app", JSONObject()) }
        val cases = mapOf(
            json.copyOf(json.size / 2) to "备份文件已损坏或不完整",
            csv.copyOf(csv.size - 20) to "CSV 文件已损坏或不完整",
            xlsx.copyOf(xlsx.size / 2) to "表格文件已损坏或不完整",
            """{"items":[]}""".toByteArray() to "不是极账的备份文件",
            "name,price\napple,3\n".toByteArray() to "无法识别的文件格式，请选择极账导出的 JSON、CSV 或 XLSX 文件",
            foreignGroup.toString().toByteArray() to "备份包含不支持的设置组",
        )
        cases.forEach { (bytes, reason) ->
            val backup = mutableStateOf<LedgerArchive.Backup?>(null)
            val message = mutableStateOf("")
            val busy = mutableStateOf(true)
            loadImportFile(app, registered(bytes), mutableStateOf(""), backup, mutableStateOf(null), message, busy)
            assertEquals("读取失败：$reason", message.value)
            assertNull(backup.value)
            assertEquals(false, busy.value)
        }
        assertEquals(listOf(payday, lunch), ledger())
    }
}
