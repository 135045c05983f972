/*
 * Holds added and skipped entry counts, plus whether settings were saved.
 */
package com.garrinex.account

data class ImportOutcome(
    val added: Int,
    val skipped: Int,
    val settingsSaved: Boolean,
)
