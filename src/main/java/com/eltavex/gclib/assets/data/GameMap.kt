package com.eltavex.gclib.assets.data

/**
 * x and y are pixels of the full map; poiTypes are keyed by type id.
 */
data class GameMap(
    val width: Int,
    val height: Int,
    val poiTypes: Map<String, PoiType>,
    val pois: List<Poi>,
    val labels: List<Label>
)

data class PoiType(val id: String, val name: String, val iconPath: String)

/**
 * angle is in degrees and absent for most POIs.
 */
data class Poi(
    val id: String,
    val typeId: String,
    val name: String,
    val description: String,
    val x: Double,
    val y: Double,
    val angle: Double? = null
)

data class Label(val name: String, val x: Double, val y: Double)
