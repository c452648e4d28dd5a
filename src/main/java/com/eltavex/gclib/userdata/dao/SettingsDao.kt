/*
 * Room queries for Setting rows: live reads of all rows or of one id, a plain read by id, and
 * replace-on-conflict inserts of one row or a list.
 */
package com.eltavex.gclib.userdata.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.eltavex.gclib.userdata.entities.Setting

@Dao
interface SettingsDao {
    @Query("SELECT * FROM Setting")
    fun getAll(): LiveData<List<Setting>>

    /**
     * Live form of find for observers; the value is null while the id has no row.
     */
    @Query("SELECT * FROM Setting WHERE id = :id")
    fun get(id: String): LiveData<Setting?>

    // Plain read, for use off the main thread.
    @Query("SELECT * FROM Setting WHERE id = :id")
    fun find(id: String): Setting?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(setting: Setting)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(list: List<Setting>)
}
