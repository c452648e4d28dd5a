/*
 * Holds the latest visible tiles as a StateFlow that starts empty. render replaces the value, and
 * a list equal to the current one emits nothing.
 */
package com.bravetia.mapview.viewmodel

import com.bravetia.mapview.core.Tile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TileCanvasViewModel {
    private val tiles = MutableStateFlow<List<Tile>>(emptyList())
    val tilesToRender: StateFlow<List<Tile>> = tiles

    internal fun render(list: List<Tile>) {
        tiles.value = list
    }
}
