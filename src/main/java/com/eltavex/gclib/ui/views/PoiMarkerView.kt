/*
 * Map marker that shows a point's icon, rotated by the point's angle in degrees when the point has
 * one, and keeps the point in its public poi property.
 */
package com.eltavex.gclib.ui.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import android.widget.ImageView
import com.eltavex.gclib.R
import com.eltavex.gclib.assets.data.Poi

class PoiMarkerView(context: Context, val poi: Poi, iconDrawable: Drawable): FrameLayout(context) {
    init {
        inflate(context, R.layout.view_poi_marker, this)
        val image = findViewById<ImageView>(R.id.image)
        image.setImageDrawable(iconDrawable)
        poi.angle?.let {
            image.rotation = it.toFloat()
        }
    }
}
