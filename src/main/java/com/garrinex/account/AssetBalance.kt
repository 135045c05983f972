/*
 * Holds one named balance in cents, with its group and kind.
 */
package com.garrinex.account

data class AssetBalance(
    val id: String,
    val group: String,
    val kind: String,
    val name: String,
    val cents: Long,
)
