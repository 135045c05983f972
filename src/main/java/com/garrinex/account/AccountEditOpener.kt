/*
 * Opens editing for one record: it stores that record as the one being edited, then sets the flag
 * that shows the editor.
 */
package com.garrinex.account

import androidx.compose.runtime.MutableState

import com.garrinex.account.data.AccountRecord

class AccountEditOpener(
    private val record: AccountRecord,
    private val editingRecord: MutableState<AccountRecord?>,
    private val showEdit: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingRecord.value = record
        showEdit.value = true
    }
}
