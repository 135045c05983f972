/*
 * Room entity for one account_record row; the DAO treats type 0 as outlay and type 1 as income.
 */
package com.garrinex.account.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 on a new record lets Room assign the key on insert.
 */
@Entity(tableName = "account_record")
data class AccountRecord(
    // 主键
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,

    // 类型
    val type: Int,

    // 金额
    val amount: Double,

    // 分类
    val category: String,

    // 备注
    val remark: String,

    // 时间
    val time: Long
)
