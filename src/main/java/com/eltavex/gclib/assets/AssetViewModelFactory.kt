/*
 * Factory that builds an AssetViewModel from the application and map list whatever class is asked
 * for, cast unchecked to the requested type.
 */
package com.eltavex.gclib.assets

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AssetViewModelFactory(
    private val application: Application,
    private val maps: List<MapInfo>
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AssetViewModel(application, maps) as T
    }
}
