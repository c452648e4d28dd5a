/*
 * Gives the UI access to several maps' assets, each looked up by map name in repositories gathered
 * once at construction. A null or unknown name yields null. Tiles need a name and still throw
 * IOException when the file is missing.
 */
package com.eltavex.gclib.assets

import android.app.Application
import android.graphics.drawable.Drawable
import androidx.lifecycle.AndroidViewModel
import com.eltavex.gclib.assets.data.GameMap
import java.io.IOException
import java.io.InputStream

class AssetViewModel(
    application: Application, maps: List<MapInfo>
) : AndroidViewModel(application) {

    private val repositories: MutableMap<String, AssetRepository> = mutableMapOf()

    init {
        maps.forEach {
            repositories[it.name] = AssetRepository.getInstance(application, it)
        }
    }

    /**
     * The first read of map parses the data file.
     */
    fun getMap(name: String?): GameMap? {
        return name?.let {
            repositories[it]?.map
        }
    }

    fun getIcons(name: String?): Map<String, Drawable>? {
        return name?.let {
            repositories[it]?.icons
        }
    }

    @Throws(IOException::class)
    fun getTile(name: String, row: Int, col: Int) : InputStream? {
        return repositories[name]?.getTile(row, col)
    }
}
