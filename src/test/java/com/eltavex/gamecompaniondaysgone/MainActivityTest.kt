/*
 * Robolectric test that starts MainActivity and checks the first screen: the app name as the
 * title, a MapFragment in the map container, the six expected POIs shown, and no way to switch
 * maps.
 */
package com.eltavex.gamecompaniondaysgone

import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.eltavex.gclib.resetSingletons
import com.eltavex.gclib.settle
import com.eltavex.gclib.shownPois
import com.eltavex.gclib.ui.fragments.MapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun reset() = resetSingletons()

    @Test
    fun startShowsToolbarMapAndMarkers() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar?.title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.map) is MapFragment)
        assertEquals(setOf("p1", "p2", "p3", "p4", "p5", "p6"), activity.shownPois())
        // One map: no drawer.
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        // Locked closed means the drawer can't be swiped open from the start edge.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))
        // GONE hides the switch button and removes it from the layout.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.change_map_button)!!.visibility)
    }
}
