package com.garrinex.account

import com.garrinex.account.data.AccountRecord
import com.garrinex.account.data.AppDatabase
import org.json.JSONObject

internal suspend fun saveLinks(db: AppDatabase, id: Long, parsed: JSONObject, row: JSONObject, record: AccountRecord, assetId: String, cents: Long?, app: App, type: String, evidence: JSONObject?, savedAt: Long) {
    val sql=db.openHelper.writableDatabase; AutoLedger.createLinks(sql); var recordId=AutoLedger.existing(sql, id, row)
    // A bill the user already confirmed or edited is left untouched
    if(recordId!=null&&(parsed.optBoolean("manualBillFeedback")||parsed.optBoolean("editedBillFeedback"))) return
    var inserted=false
    // A new record is inserted only when no bill is linked to this scan yet.
    if(recordId==null){recordId=db.dao().insertRecord(record); inserted=true}
    sql.execSQL("INSERT OR REPLACE INTO auto_ledger_record_link(scan_id,record_id) VALUES (?,?)", arrayOf(id,recordId))
    // When an asset is chosen, null cents or a failed balance effect throws.
    if(assetId.isNotEmpty()&&(cents==null||!AssetPortfolio.recordEffect(app,sql,recordId,assetId,type,cents))) error("所选资产账户余额不足或已删除")
    // History is saved only for newly inserted bills, with an empty assetId stored as null.
    if(inserted&&evidence!=null)AutoLedger.saveBillHistory(sql,recordId,"recognition_correction",savedAt,record,assetId.ifEmpty{null},evidence)
}
