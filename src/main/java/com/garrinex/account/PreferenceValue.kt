/*
 * Holds a name, a key and a value of any type; equality compares all three.
 */
package com.garrinex.account

data class PreferenceValue(
    val name: String,
    val key: String,
    val value: Any
)
