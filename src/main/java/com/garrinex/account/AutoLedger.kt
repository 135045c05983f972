package com.garrinex.account

import android.util.Log
import android.widget.Toast
import androidx.room.withTransaction
import cn.ellatix.autolab.Store
import com.garrinex.account.data.AccountRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Saves collected transactions as ledger records. */
object AutoLedger {
    private val saving = java.util.Collections.synchronizedSet(mutableSetOf<Long>())
    private val savingTrades = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    suspend fun persist(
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
        // A second call for an id already being saved returns at once, with neither done nor
        // failed called.
        if (!saving.add(id)) return
        var tradeKey: String? = null
        try {
            try {
                val store = Store.get(app)
                val row = withContext(Dispatchers.IO) { lookupResult(store, id) }
                    ?: throw IllegalStateException("采集记录不存在")
                val json = JSONObject(row.optString("parsed_json", "{}"))
                // The first non-empty identifier in this order marks the trade. If none is
                // present, the same-trade guard and the already-booked check are skipped.
                val stable = listOf(
                    "localTradeKey", "billIdentity", "shoppingOrderIdentity",
                    "providerRefundNumber", "refundNumber"
                ).asSequence().map(json::optString).firstOrNull(String::isNotEmpty)
                if (stable != null) {
                    val key = "${row.optString("pkg")}:$stable"
                    check(savingTrades.add(key)) { "正在保存同一笔交易" }
                    // Only release the key in finally once this save holds it.
                    tradeKey = key
                    check(!withContext(Dispatchers.IO) {
                        AutoCleaner.isBooked(store, app, id)
                    }) { "该笔交易已入账" }
                }
                // Uses transaction_time when positive, then ts, then the current time.
                val occurred = row.optLong("transaction_time").takeIf { it > 0L }
                    ?: row.optLong("ts", System.currentTimeMillis())
                val remark = json.optString("remark")
                val cents = AssetPortfolio.parseCents(amount)
                val entry = AccountRecord(0, if (type == "收入") 1 else 0, value, category,
                    remark, occurred, 1, null)
                val recordedAt = System.currentTimeMillis()
                // The evidence hash is only built when the user changed type, amount, category or
                // asset, or a failed callback was given.
                val material = failed != null || json.optBoolean("userChoseCategory") ||
                    json.optBoolean("userChoseAsset") || type != row.optString("original_type") ||
                    value != row.optString("original_amount").toDoubleOrNull()
                val evidence = material.takeIf { it }
                    ?.let { _ -> billEvidence(app, entry, recordedAt, sourceId = id) }
                val database = app.db
                // The ledger record, the asset movement and the cloud_tx update commit together or
                // not at all.
                database.withTransaction {
                    val now = System.currentTimeMillis()
                    val record = entry.copy(id = database.accountDao().insert(entry))
                    database.carLedgerDao().insertAsset(AssetMovement(kind = AssetMovementKind.FEE,
                        amountCents = cents, targetAccountId = assetId, occurredAt = occurred,
                        recordedAt = now, mergeKey = "legacy:$id:$now",
                        sourceRecordId = record.id, evidenceHash = evidence, appliedAt = now))
                    // The puts go into a copy, so json gains only assetAmount below.
                    val recoveryJson = JSONObject(json.toString()).apply {
                        put("assetAmount", amount)
                        put("assetKind", AssetMovementKind.FEE.name)
                        put("assetAccountId", assetId)
                        put("justification", "legacy_one_tap_save")
                        put("originalInfo", null)
                        put("mergeKey", "legacy:$id:$now")
                        put("bookedAt", now)
                        put("legacyEvidenceHash", evidence)
                        put("userChoseCategory", false)
                        put("userChoseAsset", false)
                    }
                    // Rows whose finance_state is DRAFT keep their state. All others get state 10.
                    database.openHelper.writableDatabase.execSQL(
                        "UPDATE cloud_tx SET state=CASE WHEN finance_state='DRAFT' THEN state ELSE 10 END, local_id=?, parsed_json=?, finance_state='POSTED', updated_at=? " +
                            "WHERE id=?",
                        arrayOf<Any>(record.id, recoveryJson.toString(), now, id)
                    )
                }
                // This runs after the transaction has committed. If it throws, the rows stay
                // written but failure is still reported.
                withContext(Dispatchers.IO) {
                    cn.ellatix.autolab.Updater.updateCommitted(
                        store, id, cn.ellatix.autolab.tx.State.BOOKED,
                        json = json.put("assetAmount", amount).toString()
                    )
                }
                done.run()
            } catch (e: Exception) {
                Log.e("AutoLedger", "Save failed", e)
                val detail = e.message
                // Only these known messages reach the user. Any other message, or a null one,
                // becomes the generic retry text.
                val safe = detail?.takeIf {
                    it.contains("资产账户") || it in listOf(
                        "采集记录不存在", "正在保存同一笔交易", "该笔交易已入账"
                    )
                } ?: "入账失败，请重试"
                failed?.invoke(safe) ?: Toast.makeText(app, safe, Toast.LENGTH_SHORT).show()
            }
        } finally { tradeKey?.let(savingTrades::remove); saving.remove(id) }
    }
}
