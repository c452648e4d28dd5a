/*
 * Shows one map as a tiled MapView with POI markers and text labels, and keeps which markers are
 * visible in step with user data. newInstance packs the map name, max scale and tile size into
 * arguments; onCreate reads them, takes the view models from the hosting BaseMainActivity and
 * builds the filter dialog. onCreateView builds the map, adds labels and markers, then observes
 * POI statuses, settings and filters. Each observer stores its latest value and reruns
 * updateMarkers, which adds or removes markers and sets their alpha. search and showFilterDialog
 * are called from outside and feed the same path.
 */
package com.eltavex.gclib.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bravetia.mapview.MapView
import com.bravetia.mapview.MapViewConfiguration
import com.bravetia.mapview.api.addMarker
import com.bravetia.mapview.api.removeMarker
import com.bravetia.mapview.api.setMarkerTapListener
import com.bravetia.mapview.core.TileStreamProvider
import com.bravetia.mapview.markers.MarkerTapListener
import com.eltavex.gclib.R
import com.eltavex.gclib.assets.AssetViewModel
import com.eltavex.gclib.assets.MapInfo
import com.eltavex.gclib.assets.data.Poi
import com.eltavex.gclib.ui.activities.BaseMainActivity
import com.eltavex.gclib.ui.dialogs.PoiFilterDialog
import com.eltavex.gclib.ui.views.LabelView
import com.eltavex.gclib.ui.views.PoiDetailsView
import com.eltavex.gclib.ui.views.PoiMarkerView
import com.eltavex.gclib.userdata.SettingsStrings
import com.eltavex.gclib.userdata.UserDataViewModel
import com.eltavex.gclib.userdata.entities.FilterStatus
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.eltavex.gclib.userdata.entities.Setting
import java.util.Locale

/**
 * A fragment representing map.
 */
class MapFragment : Fragment() {
	/**
	 * Set only at the end of onCreate; until then updateMarkers returns at once, so an early
	 * search call only stores the query.
	 */
	private var initialized: Boolean = false

	private var assetViewModel: AssetViewModel? = null
	private var userDataViewModel: UserDataViewModel? = null
	private var settingsStrings: SettingsStrings? = null

	private var labels: List<LabelView>? = null
	/**
	 * Keyed by POI id and keeps every created marker, even while it is off the map, so
	 * updateMarkers can add it back later.
	 */
	private var markers: MutableMap<String, PoiMarkerView>? = null
	private var poiStatusList: List<PoiStatus>? = null
	private var displayCompletedPoiSetting: Setting? = null
	private var filterDialog: PoiFilterDialog? = null
	private var filterStatus: List<FilterStatus>? = null
	/**
	 * Kept lowercased; null means no text filter.
	 */
	private var query: String? = null

	private var mapView: MapView? = null
	private var detailsView: PoiDetailsView? = null

	private var name: String? = null
	private var maxScale: Float? = null
	private var tileSize: Int? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Keys must match those written by newInstance; a missing float or int key reads as 0.
		arguments?.let {
			name = it.getString("name")
			maxScale = it.getFloat("maxscale")
			tileSize = it.getInt("tilesize")
		}

		// Throws ClassCastException if the host activity is not a BaseMainActivity.
		val mainActivity = requireActivity() as BaseMainActivity

		assetViewModel = mainActivity.assetViewModel
		userDataViewModel = mainActivity.userDataViewModel
		settingsStrings = SettingsStrings.getInstance(requireContext())

		// The dialog exists only when both POI types and icons are found; otherwise
		// showFilterDialog does nothing.
		assetViewModel?.getMap(name)?.poiTypes?.let { poiTypes ->
			assetViewModel?.getIcons(name)?.let { icons ->
				filterDialog = PoiFilterDialog(requireContext(), poiTypes, icons)
			}
		}

		initialized = true
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val view = inflater.inflate(R.layout.fragment_map, container, false)

		mapView = createMapView()
		view.findViewById<ViewGroup>(R.id.map).addView(mapView)

		detailsView = view.findViewById(R.id.details)
		detailsView?.setPoiStatusChangeListener { poiStatus ->
			userDataViewModel?.upsert(poiStatus)
		}

		// Observers may fire in any order; updateMarkers always works from the latest stored value
		// of each input.
		userDataViewModel?.poiStatusList?.observe(viewLifecycleOwner)
		{ list ->
			poiStatusList = list
			updateMarkers()
		}

		settingsStrings?.displayCompletedPoiKey?.let { key ->
			userDataViewModel?.getSetting(key)?.observe(viewLifecycleOwner) {
				displayCompletedPoiSetting = it
				updateMarkers()
			}
		}

		settingsStrings?.showLabelsKey?.let { key ->
			userDataViewModel?.getSetting(key)?.observe(viewLifecycleOwner) {
				// Labels are shown unless the setting holds a value other than "true".
				showLabels(it?.value?.equals(settingsStrings?.showLabelsTrue) != false)
			}
		}

		userDataViewModel?.filterStatusList?.observe(viewLifecycleOwner) { list ->
			filterStatus = list
			updateMarkers()
		}

		return view
	}

	fun showFilterDialog() {
		filterDialog?.show(filterStatus) { list ->
			userDataViewModel?.setFilters(list)
		}
	}

	/**
	 * Comparison happens after lowercasing, so searching "Mill" and then "mill" does not redo the
	 * filtering.
	 */
	fun search(query: String?) {
		val lowerQuery = query?.lowercase(Locale.ENGLISH)
		if (lowerQuery != this.query) {
			this.query = lowerQuery
			updateMarkers()
		}
	}

	private fun createMapView(): MapView {
		val tileStreamProvider =
			TileStreamProvider { row, col, zoomLvl ->
				try {
					// The zoom level is ignored; a missing name or any exception gives a null
					// tile.
					name?.let { name -> assetViewModel?.getTile(name, row, col) }
				} catch (e: Exception) {
					null
				}
			}

		val map = assetViewModel?.getMap(name)

		// A missing map gives zero width and height, and a missing max scale falls back to 1.
		val config =
			MapViewConfiguration(
				1,
				map?.width ?: 0,
				map?.height ?: 0,
				tileSize ?: 0,
				tileStreamProvider
			)
				.setStartScale(0f)
				.setMaxScale(maxScale ?: 1f)

		return MapView(requireContext()).apply {
			configure(config)
			// Bounds use the map's own width and height, so marker and label positions are given
			// in those same units.
			defineBounds(0.0, 0.0, map?.width?.toDouble() ?: 0.0, map?.height?.toDouble() ?: 0.0)

			createLabels(this)
			createMarkers(this)

			setMarkerTapListener(object : MarkerTapListener {
				override fun onMarkerTap(view: View, x: Int, y: Int) {
					// viewLifecycleOwner throws IllegalStateException when the fragment's view is
					// gone. A tap at that moment is ignored.
					try {
						(view as? PoiMarkerView)?.let {
							// A POI with no status shows no details.
							val poiStatus = userDataViewModel?.getPoiStatus(it.poi.id) ?: return

							detailsView?.show(it.poi, poiStatus, viewLifecycleOwner)
						}
					} catch (_: IllegalStateException) {}
				}
			})
		}
	}

	private fun createMarkers(mapView: MapView) {
		markers = mutableMapOf()

		// markers is reset before this return, so a missing map leaves it empty rather than null.
		val pois = assetViewModel?.getMap(name)?.pois ?: return

		for (poi in pois) {
			// A POI whose type has no icon gets no marker, so no filter or search ever shows it.
			val drawable = assetViewModel?.getIcons(name)?.get(poi.typeId) ?: continue

			val markerView = PoiMarkerView(requireContext(), poi, drawable)

			markers?.put(poi.id, markerView)

			mapView.addMarker(markerView, poi.x, poi.y)
		}
	}

	private fun updateMarkers() {
		if (!initialized)
			return

		// An unset setting counts as the transparent option.
		val displayCompletedPoiStr =
			displayCompletedPoiSetting?.value ?: settingsStrings?.displayCompletedPoiItemTransparent

		val hideCompletedPoi =
			displayCompletedPoiStr == settingsStrings?.displayCompletedPoiItemHidden
		val showCompletedPoiTransparent =
			displayCompletedPoiStr == settingsStrings?.displayCompletedPoiItemTransparent

		// Splits on single spaces: "old mill" gives ["old", "mill"] and both must match. Two
		// spaces give an empty part, which every name contains. A type with no FilterStatus entry
		// counts as enabled.
		val queryParts: List<String>? = query?.split(" ")

		// Find visible markers.
		markers?.forEach { (poiId, marker) ->
			// Filter by POI type.
			var hidePoi =
				filterStatus?.find { it.id == marker.poi.typeId }
					?.let { filter -> !filter.status } ?: false

			// Filter by completion status.
			hidePoi =
				if (hidePoi)
					true
				else
					hideCompletedPoi &&
					(poiStatusList?.find { it.id == poiId }
						?.completed ?: false)

			// Further filter by query.
			hidePoi =
				if (hidePoi)
					true
				else {
					// Without a query, nothing is hidden at this step.
					queryParts?.let { list ->
						!marker.poi.matchQuery(list)
					} ?: false
				}

			if (hidePoi) {
				// The parent checks stop a marker from being removed when it is off the map, or
				// added twice.
				if (marker.parent != null)
					mapView?.removeMarker(marker)
			}
			else {
				if (marker.parent == null)
					mapView?.addMarker(marker, marker.poi.x, marker.poi.y)
			}
		}

		// Update marker alphas.
		poiStatusList?.forEach { item ->
			markers?.get(item.id)?.let {
				// Only markers on the map get an alpha. A completed POI with the transparent
				// option gets 0.5; a POI with no entry in poiStatusList keeps its current alpha.
				if (it.parent != null)
					it.alpha = if (item.completed && showCompletedPoiTransparent) 0.5f else 1f
			}
		}
	}

	/**
	 * Case does not matter because search already lowercased the query parts.
	 */
	private fun Poi.matchQuery(queryParts: List<String>): Boolean {
		val name = name.lowercase(Locale.ENGLISH)
		val description = description.lowercase(Locale.ENGLISH)

		return queryParts.all { name.contains(it) || description.contains(it) }
	}

	private fun createLabels(mapView: MapView) {
		labels = assetViewModel?.getMap(name)?.labels?.map { label ->
			LabelView(requireContext(), label).apply {
				setText(label.name)

				mapView.addMarker(this, label.x, label.y)
			}
		}
	}

	/**
	 * Checks the parent, as updateMarkers does, so labels are never added twice or removed when
	 * absent.
	 */
	private fun showLabels(show: Boolean) {
		if (show) {
			labels?.forEach { label ->
				if (label.parent == null)
					mapView?.addMarker(label, label.data.x, label.data.y)
			}
		}
		else {
			labels?.forEach { label ->
				if (label.parent != null)
					mapView?.removeMarker(label)
			}
		}
	}

	companion object {
		/**
		 * The bundle keys must match the ones onCreate reads.
		 */
		@JvmStatic
		fun newInstance(mapInfo: MapInfo) =
			MapFragment().apply {
				arguments = Bundle().apply {
					putString("name", mapInfo.name)
					putFloat("maxscale", mapInfo.maxScale)
					putInt("tilesize", mapInfo.tileSize)
				}
			}
	}
}
