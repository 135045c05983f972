package com.garrinex.account.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per income or outlay entry.
 */
@Entity(tableName = "account_record")
data class AccountRecord(
    // ★ 1. 主键
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,

    // ★ 2. 类型
    val type: Int,

    // ★ 3. 金额
    val amount: Double,

    // ★ 4. 分类
    val category: String,

    // ★ 5. 备注
    val remark: String,

    // ★ 6. 时间
    val time: Long
)
