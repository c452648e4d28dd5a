package com.eltavex.gclib.userdata.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * @property id The POI's id
 */
@Entity
data class PoiStatus(
    @PrimaryKey val id: String,
    val typeId: String,
    val completed: Boolean
)
