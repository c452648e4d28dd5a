/*
 * Shows one zoom level of a tiled image, panned by dragging and zoomed by pinching, with child
 * views pinned to points on it as markers. configure stores the setup; the first layout with a
 * non-zero view and map size then applies the start scale and centres the map, and update does
 * nothing before that. Each gesture changes scale or offset and calls update, which clamps both,
 * moves every marker by translation and picks the visible tiles, decoding and caching bitmaps
 * synchronously, for the view model. While attached, a main-thread coroutine runs
 * collectTilesToRender to bring those lists to the tile canvas.
 */
package com.bravetia.mapview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.bravetia.mapview.core.Tile
import com.bravetia.mapview.markers.MarkerTapListener
import com.bravetia.mapview.view.TileCanvasView
import com.bravetia.mapview.view.collectTilesToRender
import com.bravetia.mapview.viewmodel.TileCanvasViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Single-level tile map. Screen position of map pixel p is offset + p * scale; markers are laid
 * out at (0, 0) and moved with translationX/Y so that their centre sits on their point.
 */
class MapView(context: Context) : FrameLayout(context) {
    private val tileCanvasView = TileCanvasView(context)
    private val viewModel = TileCanvasViewModel()
    /**
     * Maps each marker view to its point in defineBounds units. Insertion order is kept, so the
     * last entry was added last, is drawn on top and wins a tap.
     */
    private val markers = LinkedHashMap<View, DoubleArray>()
    /**
     * Keyed by row * cols + col. A null value marks a tile with no stream or no decodable image,
     * so it isn't read again.
     */
    private val cache = HashMap<Int, Bitmap?>()
    private var config: MapViewConfiguration? = null
    private var bounds: DoubleArray? = null
    private var scope: CoroutineScope? = null
    private var fitted = false
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    internal var tapListener: MarkerTapListener? = null

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // dx is the previous minus the current finger x, so a 20 px move left gives dx = 20 and
        // the map follows the finger.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            offsetX -= dx
            offsetY -= dy
            update()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Markers are laid out at (0, 0), so x and y equal their translations. Invisible and
            // gone markers are skipped, and no hit returns false.
            val hit = markers.keys.lastOrNull {
                it.visibility == VISIBLE && e.x >= it.x && e.x < it.x + it.width &&
                    e.y >= it.y && e.y < it.y + it.height
            } ?: return false
            tapListener?.onMarkerTap(hit, (e.x - hit.x).toInt(), (e.y - hit.y).toInt())
            return true
        }
    }).apply {
        // Every tap is reported at once, without waiting for a possible double tap.
        setOnDoubleTapListener(null)
        // Keeps a slow tap ending in onSingleTapUp rather than turning into a long press.
        setIsLongpressEnabled(false)
    }

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val s = clampScale(scale * detector.scaleFactor)
            val k = s / scale
            // Keeps the map point under the focus still. Example: scale 1 to 2, focus x 200,
            // offset -312: map x is 512 before, the new offset is 200 - 512 * 2 = -824, and map x
            // is (200 + 824) / 2 = 512 after.
            offsetX = detector.focusX - (detector.focusX - offsetX) * k
            offsetY = detector.focusY - (detector.focusY - offsetY) * k
            scale = s
            update()
            return true
        }
    })

    init {
        addView(tileCanvasView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * The next layout refits and re-centres the map. The cache is cleared because its bitmaps
     * belong to the old tile source; markers and bounds stay.
     */
    fun configure(config: MapViewConfiguration) {
        this.config = config
        fitted = false
        cache.clear()
        requestLayout()
    }

    fun defineBounds(left: Double, top: Double, right: Double, bottom: Double) {
        bounds = doubleArrayOf(left, top, right, bottom)
        update()
    }

    /**
     * Passing the same view again only moves it. Its width is 0 until it is laid out, so its
     * centring is exact only after the next layout.
     */
    internal fun putMarker(view: View, x: Double, y: Double) {
        markers[view] = doubleArrayOf(x, y)
        if (view.parent == null) addView(view, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        update()
    }

    internal fun dropMarker(view: View) {
        if (markers.remove(view) != null) removeView(view)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scope = CoroutineScope(Dispatchers.Main.immediate).apply {
            launch { tileCanvasView.collectTilesToRender(viewModel) }
        }
    }

    override fun onDetachedFromWindow() {
        scope?.cancel()
        scope = null
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Every child, markers included, sits at (0, 0) with its measured size; placement comes
        // only from translation.
        for (i in 0 until childCount) getChildAt(i).run { layout(0, 0, measuredWidth, measuredHeight) }
        val c = config ?: return
        if (!fitted && width > 0 && height > 0 && c.fullWidth > 0 && c.fullHeight > 0) {
            fitted = true
            scale = clampScale(c.start)
            // Example: a 400 view and a 1024 × 2048 map at scale 1 give offsets (400 - 1024) / 2 =
            // -312 and (400 - 2048) / 2 = -824.
            offsetX = (width - c.fullWidth * scale) / 2
            offsetY = (height - c.fullHeight * scale) / 2
        }
        update()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        gestures.onTouchEvent(event)
        return true
    }

    // Between the scale at which the whole map fits and the max scale; the fit wins.
    private fun clampScale(s: Float): Float {
        val c = config ?: return s
        // Example: a 400 × 400 view and a 1024 × 2048 map give fit = min(0.39, 0.195) = 0.195, so
        // with max 2 the scale stays within 0.195..2.
        val fit = min(width.toFloat() / c.fullWidth, height.toFloat() / c.fullHeight)
        return max(fit, min(c.max, s))
    }

    // Centred when smaller than the view, else kept from leaving it.
    private fun clampOffset(o: Float, view: Int, size: Float) =
        if (size <= view) (view - size) / 2 else o.coerceIn(view - size, 0f)

    /**
     * Maps v linearly from from..to onto 0..full, so 0.5 in 0..1 onto 1024 gives 512. When both
     * ends are equal, v is taken as pixels.
     */
    private fun toPx(v: Double, from: Double, to: Double, full: Int) =
        (if (from == to) v else (v - from) / (to - from) * full).toFloat()

    private fun update() {
        val c = config
        if (!fitted || c == null) return
        scale = clampScale(scale)
        offsetX = clampOffset(offsetX, width, c.fullWidth * scale)
        offsetY = clampOffset(offsetY, height, c.fullHeight * scale)
        val b = bounds ?: doubleArrayOf(0.0, 0.0, c.fullWidth.toDouble(), c.fullHeight.toDouble())
        for ((v, p) in markers) {
            v.translationX = offsetX + toPx(p[0], b[0], b[2], c.fullWidth) * scale - v.width / 2f
            v.translationY = offsetY + toPx(p[1], b[1], b[3], c.fullHeight) * scale - v.height / 2f
        }
        viewModel.render(visibleTiles(c))
    }

    private fun visibleTiles(c: MapViewConfiguration): List<Tile> {
        val ts = c.tileSize
        if (ts <= 0) return emptyList()
        val cols = (c.fullWidth + ts - 1) / ts
        val rows = (c.fullHeight + ts - 1) / ts
        val step = ts * scale
        // Example: tile 512, scale 1, offset (-312, -824), view 400: columns run from floor(312 /
        // 512) = 0 to ceil(712 / 512) - 1 = 1, and rows from 1 to ceil(1224 / 512) - 1 = 2.
        // Clamping to the grid can leave an empty range and no tiles.
        val c0 = max(0, floor(-offsetX / step).toInt())
        val c1 = min(cols - 1, ceil((width - offsetX) / step).toInt() - 1)
        val r0 = max(0, floor(-offsetY / step).toInt())
        val r1 = min(rows - 1, ceil((height - offsetY) / step).toInt() - 1)
        val list = ArrayList<Tile>()
        for (row in r0..r1) for (col in c0..c1) {
            val key = row * cols + col
            // containsKey tells a cached null apart from a tile not yet read. Loading runs on the
            // thread that called update.
            val bitmap = if (cache.containsKey(key)) cache[key] else load(c, row, col).also { cache[key] = it }
            if (bitmap != null) list += Tile(
                row, col, bitmap, RectF(
                    offsetX + col * step, offsetY + row * step,
                    offsetX + min((col + 1) * ts, c.fullWidth) * scale,
                    offsetY + min((row + 1) * ts, c.fullHeight) * scale
                )
            )
        }
        return list
    }

    /**
     * Only level 0 is requested. The stream is closed after decoding; a null stream, an image
     * decodeStream can't read, or any exception yields null.
     */
    private fun load(c: MapViewConfiguration, row: Int, col: Int): Bitmap? = try {
        c.tileStreamProvider.getTileStream(row, col, 0)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        null
    }
}
