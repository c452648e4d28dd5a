package com.eltavex.gclib.userdata.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

enum class RewardCategory {
    AD_FREE_1_HOUR
}

/**
 * A reward the user earned.
 * @property timestamp When it was earned, in epoch milliseconds
 */
@Entity(indices = [Index("category", "timestamp")])
data class Reward(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val category: RewardCategory,
    val timestamp: Long
)
