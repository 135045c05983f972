/*
 * Builds a list item's key by passing the index and the record at that index to the given key
 * function.
 */
package com.garrinex.account

import com.garrinex.account.data.AccountRecord

class AccountItemKey(
    private val key: (Int, AccountRecord) -> Any,
    private val items: List<AccountRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
