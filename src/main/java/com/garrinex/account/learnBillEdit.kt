/*
 * Sends edit feedback to the Store once for each scan linked to the record, so the edited
 * category, account and amount are learned.
 */
package com.garrinex.account

import cn.ellatix.autolab.Store

import java.math.BigDecimal

suspend fun learnBillEdit(
    app: App,
    recordId: Long,
    amount: Double,
    type: String,
    category: String,
    assetId: String,
    categoryChanged: Boolean,
    accountChanged: Boolean
) {
    val scanIds = AutoLedger.linkedScanIds(app, recordId)
    // A record with no linked scans has nothing to learn from.
    if (scanIds.isEmpty()) return
    val decimalAmount = BigDecimal.valueOf(amount).toPlainString()
    // Returns without sending feedback when the amount cannot be parsed into cents.
    val cents = AssetPortfolio.parseCents(decimalAmount) ?: return
    // Cents at scale 2, so 1234 becomes "12.34".
    val normalizedAmount = BigDecimal.valueOf(cents, 2).toPlainString()
    val store = Store.get(app)
    for (scanId in scanIds) {
        store.editedBillFeedback(
            scanId,
            type,
            normalizedAmount,
            category,
            assetId,
            categoryChanged,
            accountChanged
        )
    }
}
