/*
 * Wraps a suspending delete callback so that invoking this object just runs it.
 */
package com.garrinex.account

class AccountEditDeleteAction(
    private val onDelete: suspend () -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() {
        onDelete()
    }
}
