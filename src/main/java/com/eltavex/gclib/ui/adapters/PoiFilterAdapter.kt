/*
 * Shows a checkable list of POI types and writes each choice into the caller's filterChecked map.
 * Row and checkbox clicks both flip one entry, and onAllCheckedChanged fires only when the
 * all-checked state changes.
 */
package com.eltavex.gclib.ui.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.eltavex.gclib.R
import com.eltavex.gclib.assets.data.PoiType

class PoiFilterAdapter(
    context: Context,
    private val items: List<PoiType>,
    private val iconDrawables: Map<String, Drawable>,
    private val filterChecked: MutableMap<String, Boolean>,
    private val onAllCheckedChanged: (Boolean) -> Unit,
) : ArrayAdapter<PoiType>(context, R.layout.item_filter, items) {

    /**
     * Recycled views can leave one CheckBox under several ids. This is harmless because toggleAll
     * writes one value to every id.
     */
    private val checkBoxes = mutableMapOf<String, CheckBox>()

    init {
        sort { first, second -> first.name.compareTo(second.name) }
    }

    fun allChecked(): Boolean {
        // An empty map counts as all checked.
        return filterChecked.values.all { it }
    }
    fun toggleAll() {
        // If everything is checked this clears all; otherwise it checks all.
        val checked = !allChecked()
        for(item in items){
            filterChecked[item.id] = checked
            checkBoxes[item.id]?.isChecked = checked
        }
        onAllCheckedChanged(checked)
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_filter, parent, false)
        view.findViewById<ImageView>(R.id.icon).setImageDrawable(iconDrawables[item.id])
        view.findViewById<TextView>(R.id.name).text = item.name
        val checkbox = view.findViewById<CheckBox>(R.id.checkbox)
        checkbox.isChecked = filterChecked[item.id] ?: false
        // Rebound on every getView so a recycled row toggles its current item.
        checkbox.setOnClickListener {
            toggleFilterChecked(item.id, checkbox)
        }
        view.setOnClickListener {
            toggleFilterChecked(item.id, checkbox)
        }
        checkBoxes[item.id] = checkbox
        return view
    }
    private fun toggleFilterChecked(id: String, checkbox: CheckBox){
        // For example, with two of three filters on, turning the third on moves allChecked from
        // false to true, so the callback gets true.
        val allChecked = allChecked()
        filterChecked[id] = !(filterChecked[id] ?: false)
        checkbox.isChecked = filterChecked[id] ?: false
        // State changed
        if(allChecked != allChecked()){
            onAllCheckedChanged(allChecked())
        }
    }
}
