/*
 * A key-value row; counts are kept in value as decimal text.
 */
package com.eltavex.gclib.userdata.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Setting(
    @PrimaryKey val id: String,
    val value: String
)
