/*
 * Hands the shared base activity one map, read from data.json with 512-pixel tiles and scale up to
 * 5, plus its resources.
 */
package com.eltavex.gamecompaniondaysgone

import com.eltavex.gclib.assets.DefaultAssetDataConverter
import com.eltavex.gclib.assets.MapInfo
import com.eltavex.gclib.ui.activities.BaseMainActivity

class MainActivity : BaseMainActivity(
    listOf(
        MapInfo(
            "Main map", "data.json",
            DefaultAssetDataConverter(), 5f, 512,
        ) { row, col -> "tiles/" + col + "x" + row + ".jpg"},
    ),
    ResourceIds(
        R.string.dialog_about_message,
        R.string.banner_ad_unit_id,
        R.string.rewarded_ad_unit_id,
        R.color.colorPrimary,
        R.color.colorMapBackground
    ),
    false
) {}
