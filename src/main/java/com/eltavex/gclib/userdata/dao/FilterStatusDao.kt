/*
 * Room queries for FilterStatus: a live list of every row, emitted again when the table changes,
 * and a batch insert that replaces rows with the same id.
 */
package com.eltavex.gclib.userdata.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.eltavex.gclib.userdata.entities.FilterStatus

@Dao
interface FilterStatusDao {
    @Query("SELECT * FROM FilterStatus")
    fun getAll(): LiveData<List<FilterStatus>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(list: List<FilterStatus>)
}
