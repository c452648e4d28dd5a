/*
 * Room queries for Reward: the newest row of a category as LiveData, and an insert.
 */
package com.eltavex.gclib.userdata.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.eltavex.gclib.userdata.entities.Reward
import com.eltavex.gclib.userdata.entities.RewardCategory

@Dao
interface RewardDao {
    /**
     * Picks the newest row by timestamp, which the entity's (category, timestamp) index matches;
     * the value is null when there is none.
     */
    @Query("SELECT * FROM Reward WHERE category = :category ORDER BY timestamp DESC LIMIT 1")
    fun getLatest(category: RewardCategory): LiveData<Reward?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(reward: Reward)
}
