package com.bravetia.mapview.core

import android.graphics.Bitmap
import android.graphics.RectF

// A decoded tile and where it goes on screen (already scaled and offset).
data class Tile(val row: Int, val col: Int, val bitmap: Bitmap, val dest: RectF)
