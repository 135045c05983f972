/*
 * Defines the three export formats, each pairing a title and description with its file extension
 * and MIME type.
 */
package com.garrinex.account

enum class ExportFormat(
    val title: String,
    val extension: String,
    val mime: String,
    val description: String,
) {
    JSON("完整备份", "json", "application/json", "包含全部账目、隐私与常用分类设置，支持完整导入"),
    XLSX(
        "表格导出",
        "xlsx",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "Excel 可直接打开，附带分类汇总，适合整理和打印",
    ),
    CSV("明细导出", "csv", "text/csv", "通用表格格式，适合导入、筛选和数据分析"),
}
