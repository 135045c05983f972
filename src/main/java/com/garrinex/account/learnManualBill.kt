/*
 * Links the recent scans matching a manual bill to its record, then sends feedback for each one.
 * It returns true only when matches exist, none is already booked, and linking succeeds.
 */
package com.garrinex.account

import androidx.room.withTransaction

import cn.ellatix.autolab.Store

suspend fun learnManualBill(
    app: App,
    type: String,
    amount: String,
    savedAt: Long,
    category: String,
    assetId: String,
    recordId: Long
): Boolean {
    val store = Store.get(app)
    val matches = store.recentForManualBill(type, amount, savedAt)
    if (matches.isEmpty() || matches.any { store.capturedAlreadyBooked(app, it.getLong("id")) }) {
        return false
    }
    // Links are written inside a Room transaction, and feedback is sent only after it returns
    // true.
    val linked = app.db.withTransaction { linkManualBillScans(app, matches, recordId) }
    if (!linked) return false
    for (scan in matches) {
        store.manualBillFeedback(scan.getLong("id"), type, amount, category, assetId)
    }
    return true
}
