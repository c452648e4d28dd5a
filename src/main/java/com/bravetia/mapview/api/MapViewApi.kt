/*
 * Public entry points to the map's internal marker and tap-listener members; marker x and y are in
 * defineBounds units.
 */
package com.bravetia.mapview.api

import android.view.View
import com.bravetia.mapview.MapView
import com.bravetia.mapview.markers.MarkerTapListener

fun MapView.addMarker(view: View, x: Double, y: Double) = putMarker(view, x, y)

fun MapView.removeMarker(view: View) = dropMarker(view)

fun MapView.setMarkerTapListener(listener: MarkerTapListener) {
    tapListener = listener
}
