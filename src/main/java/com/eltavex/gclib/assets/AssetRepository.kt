/*
 * Loads one map's assets from the app's asset folder, with one shared instance per map name. The
 * GameMap is parsed from the data file on first use. Icons are built from its POI types, so
 * reading them loads the map first, while tiles open on demand.
 */
package com.eltavex.gclib.assets

import android.app.Application
import android.graphics.drawable.Drawable
import android.util.Log
import com.eltavex.gclib.assets.data.GameMap
import java.io.IOException
import java.io.InputStream

class AssetRepository private constructor(
    private val application: Application,
    private val mapInfo: MapInfo
) {
    companion object {
        private const val LOG_TAG = "AssetRepository"

        @Volatile
        private var instances: MutableMap<String, AssetRepository> = mutableMapOf()
        fun getInstance(application: Application, mapInfo: MapInfo) : AssetRepository {
            // Looked up by name only: a later MapInfo with the same name receives the repository
            // built for the first.
            return instances[mapInfo.name] ?: AssetRepository(application, mapInfo).apply {
                instances[mapInfo.name] = this
            }
        }
    }

    val map by lazy {
        loadMap()
    }

    val icons by lazy {
        loadIcons()
    }

    /**
     * Opens a fresh stream each call, which the caller must close; a missing tile throws
     * IOException.
     */
    @Throws(IOException::class)
    fun getTile(row: Int, col: Int) : InputStream {
        val path = mapInfo.getTilePath(row, col)
        return application.assets.open(path)
    }

    private fun loadMap(): GameMap {
        val mapString = readJson(mapInfo.dataPath)
        return mapInfo.dataConverter.jsonToGameMap(mapString)
    }

    private fun loadIcons(): Map<String, Drawable> {
        return map.poiTypes.values.associate {
            it.id to readDrawable(it.iconPath)
        }
    }

    private fun readDrawable(path: String): Drawable {
        val input = application.assets.open(path)
        val drawable = Drawable.createFromStream(input, null)
        input.close()
        return drawable
    }

    private fun readJson(path: String): String {
        return try {
            val input = application.assets.open(path)
            val buffer = input.readBytes()
            input.close()
            buffer.toString(Charsets.UTF_8)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Error reading json file $path: ${e.message}")
            // Logs the path, then rethrows wrapped in a plain Exception rather than IOException.
            throw Exception(e)
        }
    }
}
