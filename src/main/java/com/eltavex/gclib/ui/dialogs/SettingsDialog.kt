/*
 * Edits settings held as a map from setting id to string value. setSettings fills the map, the
 * form's spinners and switch write the user's choices back into it, and the positive button
 * returns the whole map as Setting objects. The view fields stay null until show() inflates the
 * form. Calling setSettings before show() therefore only fills the map, and createForm then
 * applies it through updateViews. The show-labels switch and its header appear only when
 * dynamicLabels is true.
 */
package com.eltavex.gclib.ui.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.eltavex.gclib.R
import com.eltavex.gclib.userdata.SettingsStrings
import com.eltavex.gclib.userdata.entities.Setting

class SettingsDialog(private val context: Context, private val dynamicLabels: Boolean) {
    /**
     * Supplies the setting keys, the stored values and the display labels; each display list is
     * indexed in step with its stored-value list.
     */
    private val settingsStrings = SettingsStrings.getInstance(context)
    private var displayCompletedPoiSpinner: Spinner? = null
    private var showLabelsHeader: View? = null
    private var showLabelsSwitch: SwitchCompat? = null
    private var themeSpinner: Spinner? = null

    /**
     * Ids that no control of the form handles are kept here and passed back untouched.
     */
    private val state: MutableMap<String, String> = mutableMapOf()

    fun setSettings(settings: List<Setting>) {
        // Clearing ensures that ids from an earlier call do not linger in the result.
        state.clear()
        settings.forEach { state[it.id] = it.value }
        updateViews()
    }

    fun show(callback: (List<Setting>) -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_settings_title)
            .setView(createForm())
            .setPositiveButton(R.string.dialog_settings_positive_button) { _, _ -> callback(state.map { Setting(it.key, it.value) }) }
            .setNegativeButton(R.string.dialog_settings_negative_button) { _, _ -> }
            .create()
            .show()
    }

    private fun createForm(): View {
        val inflater = context.getSystemService(LayoutInflater::class.java)!!
        val view = inflater.inflate(R.layout.view_settings_form, null)

        displayCompletedPoiSpinner = view.findViewById(R.id.setting_display_completed_poi)
        displayCompletedPoiSpinner?.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, settingsStrings.displayCompletedPoiDisplayItems)
        displayCompletedPoiSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A position picked in the display list selects the stored value at the same
                // position; for example, the third label stores displayCompletedPoiItems[2].
                // Android also calls this for the initial selection, so the key is written even if
                // the user never touches the spinner.
                state[settingsStrings.displayCompletedPoiKey] = settingsStrings.displayCompletedPoiItems[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        showLabelsSwitch = view.findViewById(R.id.setting_show_labels)
        showLabelsSwitch?.visibility = if (dynamicLabels) View.VISIBLE else View.GONE
        // The switch stores one of two fixed strings rather than a boolean, matching the
        // string-valued map.
        showLabelsSwitch?.setOnCheckedChangeListener { _, checked -> state[settingsStrings.showLabelsKey] = if (checked) settingsStrings.showLabelsTrue else settingsStrings.showLabelsFalse }

        showLabelsHeader = view.findViewById(R.id.setting_header_show_labels)
        showLabelsHeader?.visibility = if (dynamicLabels) View.VISIBLE else View.GONE

        themeSpinner = view.findViewById(R.id.setting_theme)
        themeSpinner?.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, settingsStrings.themeDisplayItems)
        themeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                state[settingsStrings.themeKey] = settingsStrings.themeItems[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Running this after the listeners are attached lets the restored selections flow back
        // into the state through those listeners.
        updateViews()
        return view
    }

    private fun updateViews() {
        if (state[settingsStrings.displayCompletedPoiKey] != null) {
            // The stored value is turned back into the position the spinner shows, using the same
            // index pairing as the listener.
            val completedPoiIndex = settingsStrings.displayCompletedPoiItems.indexOf(state[settingsStrings.displayCompletedPoiKey])
            displayCompletedPoiSpinner?.setSelection(completedPoiIndex)
        }

        // The switch is only synced while it is visible; when labels are not dynamic, the stored
        // value stays as loaded.
        if (dynamicLabels) {
            // Labels are shown unless the setting explicitly disables them
            showLabelsSwitch?.isChecked = (state[settingsStrings.showLabelsKey] == null || state[settingsStrings.showLabelsKey].equals(settingsStrings.showLabelsTrue))
        }

        if (state[settingsStrings.themeKey] != null) {
            // Works the same way as the completed-POI lookup: the stored theme value is mapped to
            // its index in themeItems.
            val themeIndex = settingsStrings.themeItems.indexOf(state[settingsStrings.themeKey])
            themeSpinner?.setSelection(themeIndex)
        }
    }
}
