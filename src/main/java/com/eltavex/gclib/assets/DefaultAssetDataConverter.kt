/*
 * Accepts only data already of type GameMap, the class it gives its base converter; anything else
 * throws TypeCastException.
 */
package com.eltavex.gclib.assets

import com.eltavex.gclib.assets.data.GameMap

class DefaultAssetDataConverter : AssetDataConverter(GameMap::class.java) {
    override fun dataToGameMap(data: Any): GameMap {
        return when (data) {
            is GameMap -> data
            else -> throw TypeCastException("dataToGameMap: invalid data type")
        }
    }
}
