/*
 * Room type converters that store enums by name and colour lists as comma-joined text; each pair
 * turns its own output back into the value.
 */
package com.eltavex.gclib.userdata

import androidx.room.TypeConverter
import com.eltavex.gclib.userdata.entities.RewardCategory

enum class FilterGroup

enum class PbCategory

typealias ColorList = List<Int>

// Enums are stored by name.
class FilterGroupConverter {
    @TypeConverter
    fun toText(value: FilterGroup): String = value.name

    // valueOf throws for a name that is not one of the enum's constants.
    @TypeConverter
    fun toFilterGroup(value: String): FilterGroup = FilterGroup.valueOf(value)
}

class PbCategoryConverter {
    @TypeConverter
    fun toText(value: PbCategory): String = value.name

    @TypeConverter
    fun toPbCategory(value: String): PbCategory = PbCategory.valueOf(value)
}

class RewardCategoryConverter {
    @TypeConverter
    fun toText(value: RewardCategory): String = value.name

    @TypeConverter
    fun toRewardCategory(value: String): RewardCategory = RewardCategory.valueOf(value)
}

// Colours are stored comma-joined.
class ColorListConverter {
    @TypeConverter
    fun toText(value: ColorList): String = value.joinToString(",")

    /**
     * An empty string becomes an empty list, because split would give one empty element that toInt
     * rejects; "1,-2" gives [1, -2].
     */
    @TypeConverter
    fun toColorList(value: String): ColorList =
        if (value.isEmpty()) emptyList() else value.split(",").map { it.toInt() }
}
