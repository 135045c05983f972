/*
 * Defines the four ranges an export can cover, each with a label.
 */
package com.garrinex.account

enum class ExportRange(val title: String) {
    ALL("全部记录"),
    MONTH("本月"),
    YEAR("本年"),
    CUSTOM("自定义"),
}
