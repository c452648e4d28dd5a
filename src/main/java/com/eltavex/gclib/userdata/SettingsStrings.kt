/*
 * Holds, as one shared instance, the preference keys and stored values for the app's settings,
 * together with their localized labels. Each value array runs parallel to its display array: the
 * label at index i describes the value at index i, so reordering one array means reordering the
 * other.
 */
package com.eltavex.gclib.userdata

import android.content.Context
import com.eltavex.gclib.R

class SettingsStrings private constructor(context: Context) {
    val displayCompletedPoiKey = "display_completed_poi"
    val displayCompletedPoiItemTransparent = "TRANSPARENT"
    val displayCompletedPoiItemHidden = "HIDDEN"
    val displayCompletedPoiItemVisible = "VISIBLE"
    val displayCompletedPoiItems = arrayOf(
        displayCompletedPoiItemTransparent,
        displayCompletedPoiItemHidden,
        displayCompletedPoiItemVisible,
    )
    val displayCompletedPoiDisplayItems = arrayOf(
        context.getString(R.string.setting_item_display_completed_poi_transparent),
        context.getString(R.string.setting_item_display_completed_poi_hidden),
        context.getString(R.string.setting_item_display_completed_poi_visible),
    )

    val showLabelsKey = "show_labels"
    val showLabelsTrue = "true"
    val showLabelsFalse = "false"

    val themeKey = "theme"
    /**
     * These are the values stored for the theme setting, listed in the same order as
     * themeDisplayItems.
     */
    val themeItems = arrayOf(
        "-1",
        "1",
        "2",
    )
    val themeDisplayItems = arrayOf(
        context.getString(R.string.setting_item_theme_follow_system),
        context.getString(R.string.setting_item_theme_light),
        context.getString(R.string.setting_item_theme_dark),
    )

    val wipMessageDismissedVersion = "wip_message_dismissed_version"

    companion object {
        @Volatile private var instance: SettingsStrings? = null
        /**
         * The volatile field lets the lookup skip the lock once an instance exists. The second
         * null check inside the lock stops two threads from both constructing one. Labels are read
         * from the first context passed and are not reloaded afterwards.
         */
        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: SettingsStrings(context).also { instance = it }
        }
    }
}
