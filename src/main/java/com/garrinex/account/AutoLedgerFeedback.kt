/*
 * Refreshes the account widgets, then sends the user's corrected ledger fields for one id to the
 * store.
 */
package com.garrinex.account

import android.util.Log
import cn.ellatix.autolab.Store
import com.garrinex.account.widget.AccountWidgetProvider

internal suspend fun updateDiagnostics(app: App, store: Store, id: Long, type: String, amount: String, category: String, assetId: String): Result<Unit> {
    // The widget refresh runs before the store call, so widgets update even when the feedback
    // fails, which is logged and returned as a failed Result.
    AccountWidgetProvider.updateAll(app); return runCatching{store.ledgerFeedback(id,type,amount,category,assetId)}.onFailure{Log.w("AutoLedger","Unable to update recognition diagnostics",it)}
}
