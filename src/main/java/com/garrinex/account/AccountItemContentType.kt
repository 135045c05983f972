/*
 * Gives every list item the content type null, so all items share one type.
 */
package com.garrinex.account

import com.garrinex.account.data.AccountRecord

class AccountItemContentType(
    private val items: List<AccountRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This still throws for an index outside the list.
        items[index]
        return null
    }
}
