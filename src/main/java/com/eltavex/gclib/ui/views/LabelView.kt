package com.eltavex.gclib.ui.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.appcompat.widget.AppCompatTextView
import com.eltavex.gclib.assets.data.Label

/**
 * A map label, added to and removed from the map like a marker.
 */
class LabelView(context: Context, val data: Label) : AppCompatTextView(context) {
    init {
        setTextColor(Color.WHITE)
        setShadowLayer(4f, 0f, 0f, Color.BLACK)
        setTypeface(typeface, Typeface.BOLD)
    }
}
