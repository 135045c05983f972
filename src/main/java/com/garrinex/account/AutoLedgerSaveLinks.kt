package com.garrinex.account

import com.garrinex.account.data.AccountRecord
import com.garrinex.account.data.AppDatabase
import org.json.JSONObject

internal suspend fun saveLinks(db: AppDatabase, id: Long, parsed: JSONObject, result: JSONObject, record: AccountRecord, assetId: String, delta: Long?, app: App, type: String, evidence: JSONObject?, savedAt: Long) {
    val sql=db.openHelper.writableDatabase; AutoLedger.createLinks(sql); var rid=AutoLedger.existing(sql, id, result)
    // A bill the user already confirmed or edited is left untouched
    if(rid!=null&&(parsed.optBoolean("manualBillFeedback")||parsed.optBoolean("editedBillFeedback"))) return
    var billHistoryNew=false
    // A new record is inserted only when no bill is linked to this scan yet.
    if(rid==null){rid=db.dao().insertRecord(record); billHistoryNew=true}
    sql.execSQL("INSERT OR REPLACE INTO auto_ledger_record_link(scan_id,record_id) VALUES (?,?)", arrayOf(id,requireNotNull(rid)))
    // When an asset is chosen, a null delta or a failed balance effect throws.
    if(assetId.isNotEmpty()&&(delta==null||!com.garrinex.account.AssetPortfolio.recordEffect(app,sql,rid,assetId,type,delta))) error("所选资产账户余额不足或已删除")
    // History is saved only for newly inserted bills, with an empty assetId stored as null.
    if(billHistoryNew&&evidence!=null)AutoLedger.saveBillHistory(sql,rid,"recognition_correction",savedAt,record,assetId.ifEmpty{null},evidence)
}
