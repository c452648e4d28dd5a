/*
 * Robolectric tests of MapView in a 400 × 400 view. They check which tiles it reads and draws at
 * fit scale, how a drag moves tiles and markers together, and that a tap on a marker reaches the
 * listener. read records every tile the provider is asked for.
 */
package com.bravetia.mapview

import android.app.Activity
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.bravetia.mapview.api.addMarker
import com.bravetia.mapview.api.setMarkerTapListener
import com.bravetia.mapview.markers.MarkerTapListener
import com.bravetia.mapview.view.TileCanvasView
import com.eltavex.gclib.allViews
import com.eltavex.gclib.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    private val read = mutableListOf<Pair<Int, Int>>()
    /**
     * One blank 512 × 512 PNG, encoded once and served for every tile.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A 1024 × 2048 map of 512 px tiles in a 400 × 400 view; tile (3, 1) has no stream. */
    private fun mapView(startScale: Float): MapView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = MapViewConfiguration(1, 1024, 2048, 512) { row, col, _ ->
            read += row to col
            // Returning null here takes the missing-tile path.
            if (row == 3 && col == 1) null else ByteArrayInputStream(png)
        }.setStartScale(startScale).setMaxScale(2f)
        // Configured and given bounds before layout, so the forced 400 × 400 layout does the
        // one-time fit.
        return MapView(activity).apply {
            configure(config)
            defineBounds(0.0, 0.0, 1024.0, 2048.0)
            activity.setContentView(this)
            layoutAt400()
        }
    }

    private fun MapView.layoutAt400() {
        val spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        measure(spec, spec)
        layout(0, 0, 400, 400)
    }

    private fun MapView.tiles() = allViews().filterIsInstance<TileCanvasView>().single().tiles

    @Test
    fun opensAtFitScaleAndDrawsTheVisibleTilesItRead() {
        // A start of 0 is clamped to the fit scale 400 / 2048 = 0.195, where the map is 200 × 400
        // px and centred at offsets (100, 0).
        val map = mapView(0f)
        // The whole map fits at 400 / 2048: every tile is visible, the one without a stream is skipped.
        assertEquals(8, read.toSet().size)
        assertEquals(7, map.tiles().size)
        val first = map.tiles().first { it.row == 0 && it.col == 0 }
        // A 512 px tile at scale 0.195 is 100 px wide.
        assertEquals(512 * 400f / 2048, first.dest.width(), 0.01f)
        assertEquals(0f, first.dest.top, 0.01f)
    }

    @Test
    fun markerFollowsDragAndTapReachesListener() {
        // A start of 1 lies within 0.195..2, so it is kept.
        val map = mapView(1f)
        // At scale 1 the map opens centred: (-312, -824) is at the view's top left.
        assertEquals(setOf(1 to 0, 1 to 1, 2 to 0, 2 to 1), read.toSet())
        val marker = TextView(map.context).apply { text = "M" }
        // The bounds match map pixels, so the marker sits at map pixel (400, 1000).
        map.addMarker(marker, 400.0, 1000.0)
        // Lays the marker out so it has a real size to centre on.
        map.layoutAt400()
        var tapped: View? = null
        map.setMarkerTapListener(object : MarkerTapListener {
            override fun onMarkerTap(view: View, x: Int, y: Int) { tapped = view }
        })

        // The two moves add up to 50 px left and 100 px up, so the offsets go from (-312, -824) to
        // (-362, -924), still within the clamp range.
        map.touch(MotionEvent.ACTION_DOWN, 300f, 300f)
        map.touch(MotionEvent.ACTION_MOVE, 280f, 250f)
        map.touch(MotionEvent.ACTION_MOVE, 250f, 200f)
        map.touch(MotionEvent.ACTION_UP, 250f, 200f)
        // Tile (1, 0) starts at map y 512, so its top is -924 + 512.
        val tile = map.tiles().first { it.row == 1 && it.col == 0 }
        assertEquals(-362f, tile.dest.left, 0.5f)
        assertEquals(-924f + 512, tile.dest.top, 0.5f)
        val centreX = marker.x + marker.width / 2f
        val centreY = marker.y + marker.height / 2f
        // A non-zero width makes the centring check meaningful.
        assertTrue(marker.width in 1..100)
        // The marker's centre sits on its point: offset plus 400 and 1000 at scale 1.
        assertEquals(tile.dest.left + 400f, centreX, 0.5f)
        assertEquals(tile.dest.top + 1000f - 512, centreY, 0.5f)

        // A tap on the marker's centre reaches the listener through the map's hit test.
        map.touch(MotionEvent.ACTION_DOWN, centreX, centreY)
        map.touch(MotionEvent.ACTION_UP, centreX, centreY)
        assertSame(marker, tapped)
    }
}
