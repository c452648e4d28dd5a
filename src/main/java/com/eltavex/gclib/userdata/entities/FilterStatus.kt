package com.eltavex.gclib.userdata.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * @property id The POI type id
 * @property status True when POIs of the type are shown
 */
@Entity
data class FilterStatus(
    @PrimaryKey val id: String,
    val status: Boolean
)
