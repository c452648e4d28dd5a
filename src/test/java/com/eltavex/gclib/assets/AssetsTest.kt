/*
 * Checks the asset layer. The default converter must parse map JSON into a GameMap. AssetViewModel
 * must serve the map, icons and tiles by map name from the shipped data.json and tile images, give
 * null for names it was not built with, and fail when a data file is absent.
 */
package com.eltavex.gclib.assets

import com.eltavex.gclib.assets.data.GameMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AssetsTest {
    /**
     * Every map here uses the same tile path rule: row and column become tiles/<col>x<row>.jpg, so
     * row 1, column 1 is tiles/1x1.jpg.
     */
    private fun mapInfo(name: String, dataPath: String) =
        MapInfo(name, dataPath, DefaultAssetDataConverter(), 5f, 512) { row, col -> "tiles/${col}x$row.jpg" }

    @Test
    fun converterParsesJsonAndRefusesOtherData() {
        val map = DefaultAssetDataConverter().jsonToGameMap(
            """{"width": 10, "height": 20, "poiTypes": {"t": {"id": "t", "name": "T", "iconPath": "t.png"}},
               "pois": [{"id": "a", "typeId": "t", "name": "A", "description": "d", "x": 1.5, "y": 2, "angle": 90}],
               "labels": [{"name": "L", "x": 3, "y": 4}]}"""
        )
        assertEquals(20, map.height)
        assertEquals("T", map.poiTypes["t"]?.name)
        assertEquals(1.5, map.pois.single().x, 0.0)
        assertEquals(90.0, map.pois.single().angle)
        assertEquals("L", map.labels.single().name)
        // Text that is not a JSON map must raise TypeCastException; any other exception, or none
        // at all, fails the test.
        try {
            DefaultAssetDataConverter().dataToGameMap("no map")
            fail()
        } catch (e: TypeCastException) {
        }
    }

    @Test
    fun viewModelServesTheShippedMap() {
        val viewModel = AssetViewModel(RuntimeEnvironment.getApplication(), listOf(mapInfo("Main map", "data.json")))
        val map: GameMap = viewModel.getMap("Main map")!!
        assertEquals(1024, map.width)
        assertEquals(6, map.pois.size)
        assertEquals(2, map.labels.size)
        assertEquals(map.poiTypes.keys, viewModel.getIcons("Main map")!!.keys)
        assertNotNull(viewModel.getTile("Main map", 1, 1))
        assertNull(viewModel.getMap("Unknown map"))
        assertNull(viewModel.getTile("Unknown map", 0, 0))
    }

    @Test
    fun missingDataFileFails() {
        val viewModel = AssetViewModel(RuntimeEnvironment.getApplication(), listOf(mapInfo("Missing map", "missing.json")))
        try {
            viewModel.getMap("Missing map")
            fail()
        } catch (e: Exception) {
            // The read error arrives wrapped: the IOException is the cause of the thrown
            // exception, not the exception itself.
            assertTrue(e.cause is IOException)
        }
    }
}
