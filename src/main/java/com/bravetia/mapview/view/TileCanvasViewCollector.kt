package com.bravetia.mapview.view

import com.bravetia.mapview.viewmodel.TileCanvasViewModel

// Collects the tiles to render emitted by the view model for this view
suspend fun TileCanvasView.collectTilesToRender(viewModel: TileCanvasViewModel){
    // Suspends the calling coroutine for as long as collection runs.
    viewModel.tilesToRender.collect(TileCanvasViewTilesToRenderCollector(this))
}
