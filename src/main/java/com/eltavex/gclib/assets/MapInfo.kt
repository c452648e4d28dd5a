/*
 * Describes one map's data file, converter, scaling, tiles and tile paths.
 */
package com.eltavex.gclib.assets

data class MapInfo(
    val name: String, val dataPath: String,
    val dataConverter: AssetDataConverter, val maxScale: Float,
    val tileSize: Int, val getTilePath: (row: Int, col: Int) -> String
)
