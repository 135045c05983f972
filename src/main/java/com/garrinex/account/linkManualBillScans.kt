/*
 * Writes scan-to-record link rows for manual-bill matches.
 */
package com.garrinex.account

import org.json.JSONObject

suspend fun linkManualBillScans(app: App, matches: List<JSONObject>, recordId: Long): Boolean {
    val database = app.db.openHelper.writableDatabase
    // Every match is checked before anything is written, so no rows are inserted if any match
    // already has an entry.
    if (matches.any { AutoLedger.existing(database, it.getLong("id"), it) != null }) return false
    // Runs before the inserts that use the link table.
    AutoLedger.createLinks(database)
    for (scan in matches) {
        database.execSQL(
            "INSERT OR REPLACE INTO auto_ledger_record_link(scan_id,record_id) VALUES (?,?)",
            arrayOf(scan.getLong("id"), recordId)
        )
    }
    return true
}
