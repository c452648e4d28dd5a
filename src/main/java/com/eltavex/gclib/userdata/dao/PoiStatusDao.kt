/*
 * Room queries for PoiStatus: a live list of all rows, a live row by id, and an insert that
 * replaces any row with the same id, so it works as an upsert.
 */
package com.eltavex.gclib.userdata.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.eltavex.gclib.userdata.entities.PoiStatus

@Dao
interface PoiStatusDao {
    @Query("SELECT * FROM PoiStatus")
    fun getAll(): LiveData<List<PoiStatus>>

    // Holds null while no row exists.
    @Query("SELECT * FROM PoiStatus WHERE id = :id")
    fun get(id: String): LiveData<PoiStatus>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(poiStatus: PoiStatus)
}
