/*
 * Opens one tile's encoded image; null means none, and the map leaves that tile undrawn.
 */
package com.bravetia.mapview.core

import java.io.InputStream

fun interface TileStreamProvider {
    fun getTileStream(row: Int, col: Int, zoomLvl: Int): InputStream?
}
