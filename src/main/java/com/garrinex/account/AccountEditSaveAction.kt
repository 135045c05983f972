/*
 * Saves an edit by passing the type, amount and category fixed at construction, plus a remark and
 * the selected asset id, to a save callback.
 */
package com.garrinex.account

import androidx.compose.runtime.MutableState

import com.garrinex.account.data.AccountRecord

class AccountEditSaveAction(
    private val onSave: suspend (Int, Double, String, String, String) -> Unit,
    private val savedType: Int,
    private val amount: Double,
    private val category: String,
    private val editing: AccountRecord?,
    private val selectedAssetIdState: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A null editing record, or one without a remark, gives an empty remark.
        val remark = editing?.remark.orEmpty()
        // Read when invoked, so a selection made after construction is still used.
        val selectedAssetId = selectedAssetIdState.value
        onSave(savedType, amount, category, remark, selectedAssetId)
    }
}
