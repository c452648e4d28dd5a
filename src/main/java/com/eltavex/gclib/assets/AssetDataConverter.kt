package com.eltavex.gclib.assets

import com.eltavex.gclib.assets.data.GameMap
import com.google.gson.Gson

/**
 * Parses a map's JSON into dataClass, then hands the result to dataToGameMap.
 */
abstract class AssetDataConverter(private val dataClass: Class<*>) {
    fun jsonToGameMap(json: String): GameMap {
        return dataToGameMap(Gson().fromJson(json, dataClass))
    }

    abstract fun dataToGameMap(data: Any): GameMap
}
