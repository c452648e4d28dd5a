/*
 * Shows a dialog with one check box per POI type plus a toggle-all box, and passes the result to
 * the callback only on OK. The checked map is shared with the adapter, and the toggle-all box
 * follows what the adapter reports.
 */
package com.eltavex.gclib.ui.dialogs

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.eltavex.gclib.R
import com.eltavex.gclib.assets.data.PoiType
import com.eltavex.gclib.ui.adapters.PoiFilterAdapter
import com.eltavex.gclib.userdata.entities.FilterStatus

class PoiFilterDialog(
    private val context: Context,
    private val poiTypes: Map<String, PoiType>,
    private val icons: Map<String, Drawable>
) {
    /**
     * A type with no stored status starts checked. Cancelling calls nothing back.
     */
    fun show(filterStatus: List<FilterStatus>?, callback: (List<FilterStatus>) -> Unit) {
        // Keyed by type id; stored statuses for ids not among poiTypes are dropped. Example: types
        // a and b with stored [a = false] give {a: false, b: true}.
        val checked = poiTypes.keys.associateWith { id ->
            filterStatus?.find { it.id == id }?.status ?: true
        }.toMutableMap()

        val toggleAll = CheckBox(context).apply { setText(R.string.dialog_filter_toggle_all) }
        val adapter = PoiFilterAdapter(context, poiTypes.values.toMutableList(), icons, checked) {
            toggleAll.isChecked = it
        }
        toggleAll.isChecked = adapter.allChecked()
        toggleAll.setOnClickListener { adapter.toggleAll() }

        val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(toggleAll)
            addView(ListView(context).apply { this.adapter = adapter })
        }

        // OK reports one FilterStatus per type from the map the adapter was given, unchanged types
        // included.
        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_filter_title)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ -> callback(checked.map { FilterStatus(it.key, it.value) }) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
            .show()
    }
}
