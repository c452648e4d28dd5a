/*
 * Carries the map's pixel size, tile size and tile source; start and max scale default to 1 and
 * are set by chaining the setters.
 */
package com.bravetia.mapview

import com.bravetia.mapview.core.TileStreamProvider

class MapViewConfiguration(
    val levelCount: Int,
    val fullWidth: Int,
    val fullHeight: Int,
    val tileSize: Int,
    val tileStreamProvider: TileStreamProvider
) {
    internal var start = 1f
    internal var max = 1f

    fun setStartScale(scale: Float) = apply { start = scale }

    fun setMaxScale(scale: Float) = apply { max = scale }
}
