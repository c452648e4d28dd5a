/*
 * Receives the tapped marker view and the tap point relative to its top-left corner.
 */
package com.bravetia.mapview.markers

import android.view.View

interface MarkerTapListener {
    fun onMarkerTap(view: View, x: Int, y: Int)
}
