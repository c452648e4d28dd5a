/*
 * Stores each emitted tile list in the view and invalidates it so the next draw shows that list.
 */
package com.bravetia.mapview.view

import com.bravetia.mapview.core.Tile
import kotlinx.coroutines.flow.FlowCollector

class TileCanvasViewTilesToRenderCollector(private val view: TileCanvasView) : FlowCollector<List<Tile>> {
    override suspend fun emit(value: List<Tile>) {
        view.tiles = value
        view.invalidate()
    }
}
