/*
 * Room queries for account_record: single-row reads and writes suspend, while the record list and
 * both totals are Flows that emit again when the table changes.
 */
package com.garrinex.account.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AccountDao {
    @Insert
    suspend fun insertRecord(record: AccountRecord): Long

    @Query("SELECT * FROM account_record WHERE id = :id LIMIT 1")
    suspend fun getRecord(id: Int): AccountRecord?

    @Query("SELECT * FROM account_record ORDER BY time DESC")
    fun getAllRecords(): Flow<List<AccountRecord>>

    /**
     * SUM yields null, not zero, when no row has type 0, so collectors must handle null.
     */
    @Query("SELECT SUM(amount) FROM account_record WHERE type = 0")
    fun getTotalOutlay(): Flow<Double?>

    @Query("SELECT SUM(amount) FROM account_record WHERE type = 1")
    fun getTotalIncome(): Flow<Double?>

    @Update
    suspend fun updateRecord(record: AccountRecord): Int

    @Delete
    suspend fun deleteRecord(record: AccountRecord)
}
