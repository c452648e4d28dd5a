/*
 * Draws each tile's whole bitmap, filtered and scaled into its dest rectangle, in list order.
 * Assigning tiles does not redraw, so callers invalidate afterwards.
 */
package com.bravetia.mapview.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import com.bravetia.mapview.core.Tile

class TileCanvasView(context: Context) : View(context) {
    var tiles: List<Tile> = emptyList()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    override fun onDraw(canvas: Canvas) {
        for (tile in tiles) canvas.drawBitmap(tile.bitmap, null, tile.dest, paint)
    }
}
