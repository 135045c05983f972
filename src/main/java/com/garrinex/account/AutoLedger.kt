/*
 * Turns collected scan rows into ledger records and answers whether a scan was already booked. A
 * save request passes through a save overload and persist, which checks the amount and launches
 * persistOnScope on a main-thread scope. persistOnScope holds per-scan and per-trade guards in two
 * shared synchronized sets, loads the row off the main thread, and writes everything in one Room
 * transaction. Lookups use the scan-to-record link table when it exists, then fall back to an
 * exact match on type, amount, time and remark. The history and learning helpers record snapshots
 * of edited bills and log, rather than rethrow, failures other than cancellation.
 */
package com.garrinex.account

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import cn.ellatix.autolab.Store
import com.garrinex.account.data.AccountRecord
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Saves collected transactions as ledger records. */
object AutoLedger {
    /**
     * Scan ids with a save in progress; a second save of the same id returns without any callback.
     */
    private val saving = java.util.Collections.synchronizedSet(mutableSetOf<Long>())
    /**
     * Keys of the form "pkg:identity" for trades being saved, so two scan rows for one trade
     * cannot both be booked at once.
     */
    private val savingTrades = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    private const val LINK_TABLE = "auto_ledger_record_link"
    /**
     * SupervisorJob keeps one failed save from cancelling the others; Main.immediate means
     * callbacks and toasts run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal fun createLinks(sql: SupportSQLiteDatabase) {
        sql.execSQL("CREATE TABLE IF NOT EXISTS $LINK_TABLE (scan_id INTEGER PRIMARY KEY, record_id INTEGER NOT NULL)")
    }

    // Finds the record already saved for scan [id]: through the link table first, otherwise by an exact field match.
    internal fun existing(sql: SupportSQLiteDatabase, id: Long, row: JSONObject): Long? {
        // Checks sqlite_master first, so the lookup works even if createLinks has not run yet.
        val hasLinks = sql.query("SELECT name FROM sqlite_master WHERE type='table' AND name=?", arrayOf(LINK_TABLE)).use { it.moveToFirst() }
        if (hasLinks) sql.query("SELECT record_id FROM $LINK_TABLE WHERE scan_id=?", arrayOf(id)).use {
            if (it.moveToFirst()) {
                val recordId = it.getLong(0)
                // A link to a deleted record falls through to the field match below.
                val exists = sql.query("SELECT id FROM account_record WHERE id=?", arrayOf(recordId)).use { cursor -> cursor.moveToFirst() }
                if (exists) return recordId
            }
        }
        // Rows flagged manualBillFeedback or captureReview, or using the refund-detail rule, are
        // matched only through a link, never by fields.
        if (JSONObject(row.optString("parsed_json", "{}")).optBoolean("manualBillFeedback")) return null
        val recordScopedCapture = row.optString("rule") == "compat:refund-detail" || JSONObject(row.optString("parsed_json", "{}")).optBoolean("captureReview")
        if (recordScopedCapture) return null
        // Only "收入" maps to type 1; every other value is stored as 0.
        val type = if (row.optString("type") == "收入") 1 else 0
        val amount = row.optString("amount").toDoubleOrNull() ?: return null
        // optLong gives 0 when transaction_time is absent, so the fallback to ts also covers a
        // missing key.
        val time = row.optLong("transaction_time").takeIf { it > 0 } ?: row.optLong("ts")
        val remark = JSONObject(row.optString("parsed_json", "{}")).optString("remark")
        return exact(sql, type, amount, time, remark)
    }

    /**
     * All four fields must match exactly, and amount is compared as a double, so 12.5 matches
     * 12.50 but not 12.49.
     */
    private fun exact(sql: SupportSQLiteDatabase, type: Int, amount: Double, time: Long, remark: String): Long? =
        sql.query(
            "SELECT id FROM account_record WHERE type=? AND amount=? AND time=? AND remark=? LIMIT 1",
            arrayOf(type, amount, time, remark)
        ).use { if (it.moveToFirst()) it.getLong(0) else null }

    @JvmStatic
    fun containsResult(context: Context, type: String, amount: String, time: Long, remark: String): Boolean {
        val app = context.applicationContext as App
        val value = amount.toDoubleOrNull() ?: return false
        // An amount that does not parse reports false rather than throwing.
        return exact(app.db.openHelper.readableDatabase, if (type == "收入") 1 else 0, value, time, remark) != null
    }

    @JvmStatic
    fun contains(context: Context, id: Long): Boolean {
        val app = context.applicationContext as App
        val row = Store.get(app).record(id) ?: return false
        return existing(app.db.openHelper.readableDatabase, id, row) != null
    }

    internal fun linkedScanIds(app: App, recordId: Long): List<Long> {
        val sql = app.db.openHelper.readableDatabase
        val hasLinks = sql.query("SELECT name FROM sqlite_master WHERE type='table' AND name=?", arrayOf(LINK_TABLE)).use { it.moveToFirst() }
        if (!hasLinks) return emptyList()
        // Several scans can point at one record; they come back with the highest scan id first.
        return sql.query("SELECT scan_id FROM $LINK_TABLE WHERE record_id=? ORDER BY scan_id DESC", arrayOf(recordId)).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }
    }

    /**
     * Builds the evidence on the IO dispatcher so the caller's thread is never blocked.
     */
    suspend fun billEvidence(app: App, record: AccountRecord, savedAt: Long, previous: AccountRecord? = null, scanId: Long? = null): JSONObject = withContext(Dispatchers.IO) { billEvidenceContext(scanId, previous, record, app, savedAt) }

    /**
     * BigDecimal keeps large amounts out of exponent notation in the snapshot, and a null asset id
     * is stored as JSON null.
     */
    private fun billFields(record: AccountRecord, assetId: String?): JSONObject = JSONObject()
        .put("type", if (record.type == 1) "收入" else "支出")
        .put("amount", java.math.BigDecimal.valueOf(record.amount).toPlainString())
        .put("category", record.category)
        .put("remark", record.remark)
        .put("assetAccountId", assetId ?: JSONObject.NULL)
        .put("billTime", record.time)

    fun saveBillHistory(sql: SupportSQLiteDatabase, recordId: Long, action: String, savedAt: Long, record: AccountRecord, assetId: String?, evidence: JSONObject, previous: AccountRecord? = null, previousAssetId: String? = null) {
        // The table is created on demand, so this can be called before any migration has added it.
        sql.execSQL("CREATE TABLE IF NOT EXISTS bill_feedback_history (id INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER NOT NULL, action TEXT NOT NULL, saved_at INTEGER NOT NULL, snapshot TEXT NOT NULL)")
        val snapshot = JSONObject().put("after", billFields(record, assetId)).put("recognition", evidence)
        // "before" is present only for edits; new bills carry just "after" and "recognition".
        if (previous != null) snapshot.put("before", billFields(previous, previousAssetId))
        sql.execSQL("INSERT INTO bill_feedback_history(record_id,action,saved_at,snapshot) VALUES (?,?,?,?)", arrayOf(recordId, action, savedAt, snapshot.toString()))
    }

    suspend fun learnManualBill(app: App, recordId: Long, type: String, amount: String, category: String, assetId: String?, savedAt: Long): Boolean = try {
        // A null asset id is passed on as an empty string.
        withContext(Dispatchers.IO) { com.garrinex.account.learnManualBill(app, type, amount, savedAt, category, assetId.orEmpty(), recordId) }
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        Log.w("AutoLedger", "Unable to learn from manual bill", e)
        false
    }

    suspend fun learnBillEdit(app: App, recordId: Long, type: String, amount: Double, category: String, assetId: String?, categoryChanged: Boolean, accountChanged: Boolean) {
        try {
            withContext(Dispatchers.IO) { com.garrinex.account.learnBillEdit(app, recordId, amount, type, category, assetId.orEmpty(), categoryChanged, accountChanged) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Log.w("AutoLedger", "Unable to learn from bill edit", e)
        }
    }

    /**
     * Saves without an asset account by passing an empty asset id.
     */
    @JvmStatic
    fun save(context: Context, id: Long, type: String, amount: String, category: String, done: Runnable) =
        save(context, id, type, amount, category, "", done)

    /**
     * With no failure callback, errors are shown as a toast.
     */
    @JvmStatic
    fun save(context: Context, id: Long, type: String, amount: String, category: String, assetId: String, done: Runnable) =
        persist(context, id, type, amount, category, assetId, done, null)

    /**
     * Failures go to the failed callback instead of a toast, and passing a callback also marks the
     * save as material, so evidence is recorded.
     */
    fun saveCaptured(context: Context, id: Long, type: String, amount: String, category: String, assetId: String, done: Runnable, failed: (String) -> Unit) =
        persist(context, id, type, amount, category, assetId, done, failed)

    // Only finite, positive amounts are saved; anything else is silently ignored.
    private fun persist(context: Context, id: Long, type: String, amount: String, category: String, assetId: String, done: Runnable, failed: ((String) -> Unit)?) {
        val app = context.applicationContext as App
        val value = amount.toDoubleOrNull() ?: return
        if (!value.isFinite() || value <= 0.0) return
        // The check on the amount runs on the caller's thread; everything after it runs in the
        // scope.
        scope.launch { persistOnScope(id, app, amount, type, value, category, failed, done, assetId) }
    }

    suspend fun persistOnScope(
        id: Long,
        app: App,
        amount: String,
        type: String,
        value: Double,
        category: String,
        failed: ((String) -> Unit)?,
        done: Runnable,
        assetId: String
    ) {
        // Sits outside the try, so a duplicate call leaves the running save's id in place.
        if (!saving.add(id)) return
        var tradeKey: String? = null
        try {
            try {
                val store = Store.get(app)
                val row = withContext(Dispatchers.IO) { loadRecord(store, id) }
                    ?: throw IllegalStateException("采集记录不存在")
                val json = JSONObject(row.optString("parsed_json", "{}"))
                // The first non-empty identifier wins, in this order of priority; with pkg "p" and
                // billIdentity "b" the key is "p:b".
                val stable = listOf(
                    "localTradeKey", "billIdentity", "shoppingOrderIdentity",
                    "providerRefundNumber", "refundNumber"
                ).asSequence().map(json::optString).firstOrNull(String::isNotEmpty)
                if (stable != null) {
                    val key = "${row.optString("pkg")}:$stable"
                    // A failed check throws with a message that the catch below passes on to the
                    // user unchanged.
                    check(savingTrades.add(key)) { "正在保存同一笔交易" }
                    // Only release the key in finally once this save holds it.
                    tradeKey = key
                    check(!withContext(Dispatchers.IO) {
                        isCapturedAlreadyBooked(store, app, id)
                    }) { "该笔交易已入账" }
                }
                // ts defaults to the current time only when the key is absent.
                val occurred = row.optLong("transaction_time").takeIf { it > 0L }
                    ?: row.optLong("ts", System.currentTimeMillis())
                val remark = json.optString("remark")
                // Cents are parsed from the original text, while the record itself stores the
                // double value.
                val cents = AssetPortfolio.parseCents(amount)
                val entry = AccountRecord(0, if (type == "收入") 1 else 0, value, category,
                    remark, occurred)
                val recordedAt = System.currentTimeMillis()
                // Evidence is built when the user changed anything: an original amount of "12.50"
                // against 12.5 counts as unchanged, but a different type counts as a change.
                val material = failed != null || json.optBoolean("userChoseCategory") ||
                    json.optBoolean("userChoseAsset") || type != row.optString("original_type") ||
                    value != row.optString("original_amount").toDoubleOrNull()
                val evidence = material.takeIf { it }
                    ?.let { _ -> billEvidence(app, entry, recordedAt, scanId = id) }
                val database = app.db
                // The ledger record, its scan link, the asset effect and the history row commit
                // together or not at all.
                database.withTransaction {
                    saveLinks(database, id, json, row, entry, assetId, cents, app, type, evidence, recordedAt)
                }
                withContext(Dispatchers.IO) {
                    updateDiagnostics(app, store, id, type, amount, category, assetId)
                }
                // Runs only after the transaction and the diagnostics update have both succeeded.
                done.run()
            } catch (e: Exception) {
                Log.e("AutoLedger", "Save failed", e)
                val detail = e.message
                // Only asset-account messages and the three known messages reach the user; any
                // other error shows the generic retry text.
                val safe = detail?.takeIf {
                    it.contains("资产账户") || it in listOf(
                        "采集记录不存在", "正在保存同一笔交易", "该笔交易已入账"
                    )
                } ?: "入账失败，请重试"
                // Without a failed callback, the message is shown as a short toast.
                failed?.invoke(safe) ?: Toast.makeText(app, safe, Toast.LENGTH_SHORT).show()
            }
        } finally { tradeKey?.let(savingTrades::remove); saving.remove(id) }
    }
}
