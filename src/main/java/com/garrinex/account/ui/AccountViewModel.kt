/*
 * Exposes the ledger's income and outlay totals and its record list as flows, and saves or deletes
 * records together with their asset-account balance effects and bill-history rows. Each write runs
 * inside one Room transaction on the shared database, so a failure rolls back every step of it.
 * saveRecord covers both adding and editing; learning from the bill runs only after its
 * transaction commits. The non-suspending wrappers launch the same work in viewModelScope.
 */
package com.garrinex.account.ui

import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.garrinex.account.App
import com.garrinex.account.AssetPortfolio
import com.garrinex.account.AutoLedger
import com.garrinex.account.data.AccountDao
import com.garrinex.account.data.AccountRecord
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AccountViewModel(private val app: App) : ViewModel() {
    private val dao = app.db.dao()

    /**
     * The DAO sums may be null, for example when no rows match, so null becomes 0.0 for observers.
     */
    val totalIncome: Flow<Double> = dao.getTotalIncome().map { it ?: 0.0 }
    val totalOutlay: Flow<Double> = dao.getTotalOutlay().map { it ?: 0.0 }
    val allRecords: Flow<List<AccountRecord>> = dao.getAllRecords()

    suspend fun saveRecord(
        editing: AccountRecord?,
        type: Int,
        amount: Double,
        category: String,
        remark: String,
        assetId: String?
    ) {
        // require throws IllegalArgumentException for NaN, infinities, zero and negative amounts
        // before either branch runs.
        require(amount.isFinite() && amount > 0.0) { "请输入有效金额" }
        if (editing == null) {
            // A new record needs an asset account: both null and an empty string throw here.
            val accountId = assetId?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("请选择支付方式")
            val now = System.currentTimeMillis()
            // BigDecimal.valueOf goes through the double's shortest decimal text, so 12.5 gives
            // "12.5" rather than a long binary expansion; a null result from parseCents is
            // rejected.
            val amountText = BigDecimal.valueOf(amount).toPlainString()
            val cents = AssetPortfolio.parseCents(amountText) ?: throw IllegalArgumentException("金额精度不能超过两位小数")
            // Only type 1 is labelled as income; every other type value is treated as an outlay.
            val logType = if (type == 1) "收入" else "支出"
            val record = AccountRecord(type = type, amount = amount, category = category, remark = remark, time = now)
            val evidence = AutoLedger.billEvidence(app, record, now)
            // Insert, balance effect and history commit together; throwing inside the block rolls
            // back the insert, so a record never exists without its effect.
            val recordId = app.db.withTransaction {
                val database = app.db.openHelper.writableDatabase
                val savedId = dao.insertRecord(record)
                if (!AssetPortfolio.recordEffect(app, database, savedId, accountId, logType, cents)) {
                    throw IllegalStateException("资产账户余额不足或已删除")
                }
                AutoLedger.saveBillHistory(database, savedId, "manual_add", now, record, accountId, evidence)
                savedId
            }
            // The learned amount is rebuilt from cents at scale 2, e.g. 1250 cents gives "12.50".
            val recordedAmount = BigDecimal.valueOf(cents, 2).toPlainString()
            val learned = AutoLedger.learnManualBill(
                app,
                recordId,
                logType,
                recordedAmount,
                category,
                accountId,
                now
            )
            // A failed learning step leaves the saved bill in place; the Toast is shown on the
            // main dispatcher.
            if (!learned) withContext(Dispatchers.Main) {
                Toast.makeText(app, "账单已保存，本次未学习", Toast.LENGTH_SHORT).show()
            }
        } else {
            val recordId = editing.id.toLong()
            val now = System.currentTimeMillis()
            val proposed = editing.copy(type = type, amount = amount, category = category, remark = remark)
            val evidence = AutoLedger.billEvidence(app, proposed, now, editing)
            // Before and after values are taken from the stored row read inside the transaction,
            // not from the possibly stale editing copy.
            val changes = app.db.withTransaction {
                val database = app.db.openHelper.writableDatabase
                val previous = dao.getRecord(editing.id)
                    ?: throw IllegalStateException("这条账单已不存在，请关闭后重新查看")
                val updated = previous.copy(type = type, amount = amount, category = category, remark = remark)
                // The previous account must be read before updateEffect, which may change the
                // link.
                val previousAccountId = AssetPortfolio.linkedAccountId(database, recordId)
                AssetPortfolio.updateEffect(app, database, recordId, type, amount, assetId)
                if (dao.updateRecord(updated) != 1) {
                    throw IllegalStateException("这条账单已不存在，请关闭后重新查看")
                }
                val categoryChanged = category != previous.category
                val accountChanged = assetId != previousAccountId
                val amountChanged = type != previous.type || amount != previous.amount
                // History is written only when a field or the linked account actually changed.
                if (updated != previous || accountChanged) AutoLedger.saveBillHistory(
                    database,
                    recordId,
                    "manual_edit",
                    now,
                    updated,
                    assetId,
                    evidence,
                    previous,
                    previousAccountId
                )
                // Null, e.g. for a remark-only edit, makes the elvis below return early and skip
                // learnBillEdit.
                if (categoryChanged || accountChanged || amountChanged) Pair(categoryChanged, accountChanged) else null
            } ?: return
            // A missing asset account is passed to learning as an empty string.
            val paymentAccountId = assetId.orEmpty()
            AutoLedger.learnBillEdit(
                app,
                recordId,
                if (type == 1) "收入" else "支出",
                amount,
                category,
                paymentAccountId,
                changes.first,
                changes.second
            )
        }
    }

    suspend fun removeRecord(record: AccountRecord) {
        // The balance effect and the record are removed in one transaction, so neither survives
        // alone.
        app.db.withTransaction {
            val database = app.db.openHelper.writableDatabase
            AssetPortfolio.deleteEffect(database, record.id.toLong())
            dao.deleteRecord(record)
        }
    }

    fun addRecord(type: Int, amount: Double, category: String, remark: String) {
        // Invalid amounts are ignored here without any error, unlike saveRecord.
        if (!amount.isFinite() || amount <= 0) return
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            val record = AccountRecord(type = type, amount = amount, category = category, remark = remark, time = now)
            val evidence = AutoLedger.billEvidence(app, record, now)
            // This path links no asset account and applies no balance effect; history gets a null
            // account.
            app.db.withTransaction {
                val id = dao.insertRecord(record)
                AutoLedger.saveBillHistory(
                    app.db.openHelper.writableDatabase,
                    id,
                    "manual_add",
                    now,
                    record,
                    null,
                    evidence
                )
            }
        }
    }

    fun updateRecord(record: AccountRecord) {
        viewModelScope.launch {
            // The current linked account is looked up so the edit keeps that link while the
            // record's own fields are saved.
            val assetAccountId = AssetPortfolio.linkedAccountId(app, record.id.toLong())
            saveRecord(
                editing = record,
                type = record.type,
                amount = record.amount,
                category = record.category,
                remark = record.remark,
                assetId = assetAccountId
            )
        }
    }

    fun deleteRecord(record: AccountRecord) {
        viewModelScope.launch {
            removeRecord(record)
        }
    }
}
