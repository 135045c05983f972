/*
 * Holds asset and liability totals and derives their difference.
 */
package com.garrinex.account

data class AssetTotals(
    val assets: Long,
    val liabilities: Long,
) {
    val net: Long get() = assets - liabilities
}
