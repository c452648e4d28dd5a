/*
 * Exercises the shared map activity through MainActivity and two test subclasses. It covers the
 * filter dialog, search, settings, the details panel, the about and publisher entries, map
 * switching in the drawer and the work-in-progress notice. Each test resets app singletons first
 * and then builds its activity. Because updates arrive asynchronously, each test waits with settle
 * before reading the shown markers back as POI ids. The expected ids are the six POIs p1 to p6 of
 * the shipped map.
 */
package com.eltavex.gclib.ui.activities

import android.app.SearchManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.eltavex.gamecompaniondaysgone.MainActivity
import com.eltavex.gclib.R
import com.eltavex.gclib.allViews
import com.eltavex.gclib.assets.DefaultAssetDataConverter
import com.eltavex.gclib.assets.MapInfo
import com.eltavex.gclib.resetSingletons
import com.eltavex.gclib.settle
import com.eltavex.gclib.shownPois
import com.eltavex.gclib.tapPoi
import com.eltavex.gclib.userdata.entities.FilterStatus
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Every map in these tests reads the same data.json, so a second map shows the same POIs under
 * another name.
 */
private fun mapInfo(name: String) =
    MapInfo(name, "data.json", DefaultAssetDataConverter(), 5f, 512) { row, col -> "tiles/${col}x$row.jpg" }

private val resourceIds = BaseMainActivity.ResourceIds(
    R.string.dialog_about_message, R.string.banner_ad_unit_id, R.string.rewarded_ad_unit_id,
    R.color.colorPrimary, R.color.colorMapBackground, R.string.dialog_thanks_message
)

/**
 * Two maps give the navigation drawer two entries to switch between; the third argument is true
 * here and false in WipActivity.
 */
class TwoMapsActivity : BaseMainActivity(listOf(mapInfo("Main map"), mapInfo("Second map")), resourceIds, true)

/**
 * Built for the work-in-progress test, which expects a notice dialog as soon as this activity
 * starts.
 */
class WipActivity : BaseMainActivity(listOf(mapInfo("Main map")), resourceIds, false, 1)

@RunWith(RobolectricTestRunner::class)
class BaseMainActivityTest {
    private val all = setOf("p1", "p2", "p3", "p4", "p5", "p6")
    // Kept as a controller so search can deliver new intents to the running activity; it is built
    // lazily, after @Before's reset.
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() } }
    private val activity by lazy { controller.get() }

    @Before
    fun reset() = resetSingletons()

    private fun openDialog(menuItem: Int): AlertDialog {
        shadowOf(activity).clickMenuItem(menuItem)
        settle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        settle()
    }

    private fun search(query: String) {
        // Delivers ACTION_SEARCH as a new intent to the running activity and waits for the markers
        // to update.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query))
        settle()
    }

    @Test
    fun filterHidesUncheckedTypesAndToggleAllChecksAllAgain() {
        var dialog = openDialog(R.id.action_filter)
        val names = dialog.window!!.decorView.allViews().filter { it.id == R.id.name }.map { (it as TextView).text.toString() }
        assertEquals(listOf("Camp", "Danger zone", "Supply cache"), names.toList())
        // The checkbox is reached through the row holding the Supply cache name, since every row
        // reuses the same view ids.
        val cacheRow = dialog.window!!.decorView.allViews().first { it.id == R.id.name && (it as TextView).text == "Supply cache" }.parent as View
        cacheRow.findViewById<CheckBox>(R.id.checkbox).performClick()
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        settle { activity.shownPois().size < 6 }
        // Unchecking Supply cache hides two of the six POIs, p2 and p5.
        assertEquals(setOf("p1", "p3", "p4", "p6"), activity.shownPois())

        dialog = openDialog(R.id.action_filter)
        // The toggle-all box has no id, unlike the per-type boxes, and it starts unchecked because
        // one type is off.
        val toggleAll = dialog.window!!.decorView.allViews().filterIsInstance<CheckBox>().first { it.id == View.NO_ID }
        assertFalse(toggleAll.isChecked)
        toggleAll.performClick()
        assertTrue(toggleAll.isChecked)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        settle { activity.shownPois().size == 6 }
        assertEquals(all, activity.shownPois())
    }

    @Test
    fun searchKeepsMatchingMarkersUntilCollapsed() {
        // Matching ignores case and looks beyond names: roof matches only p2, whose name is Old
        // shed and whose description mentions the roof.
        search("South CAMP")
        assertEquals(setOf("p4"), activity.shownPois())
        search("roof")
        assertEquals(setOf("p2"), activity.shownPois())
        val searchItem = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_search)
        searchItem.expandActionView()
        // Collapsing the search view ends the search and brings all six markers back.
        searchItem.collapseActionView()
        settle()
        assertEquals(all, activity.shownPois())
    }

    @Test
    fun settingsHideCompletedPoiAndSetTheTheme() {
        activity.userDataViewModel.upsert(PoiStatus("p1", "camp", true))
        // A completed POI is drawn at half alpha; waiting for that shows the status reached the
        // map before the settings change.
        settle { activity.window.decorView.allViews().any { it.alpha == 0.5f } }
        var dialog = openDialog(R.id.action_settings)
        // Position 1 of the completed-POI setting hides completed POIs, so p1 leaves the map.
        dialog.findViewById<Spinner>(R.id.setting_display_completed_poi)!!.setSelection(1)
        settle()
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        settle { "p1" !in activity.shownPois() }
        assertEquals(all - "p1", activity.shownPois())

        dialog = openDialog(R.id.action_settings)
        // Theme position 2 ends as MODE_NIGHT_YES, applied app-wide through AppCompatDelegate.
        dialog.findViewById<Spinner>(R.id.setting_theme)!!.setSelection(2)
        settle()
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        settle { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun detailsPanelShowsTheDescriptionWithoutLinksAndTables() {
        activity.tapPoi("p2")
        val details = activity.findViewById<View>(R.id.details)!!
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals("Old shed", details.findViewById<TextView>(R.id.name).text.toString())
        val text = details.findViewById<TextView>(R.id.description).text.toString()
        // The panel drops links and tables from the description, which leaves the gap before the
        // period in "or .".
        assertEquals("Supplies behind the shed. See before you go, or . Then check the roof.", text)
        details.performClick()
        assertEquals(View.GONE, details.visibility)
    }

    @Test
    fun aboutDialogAndPublisherPage() {
        val about = openDialog(R.id.action_about)
        assertEquals(activity.getString(R.string.dialog_about_message), about.findViewById<TextView>(android.R.id.message)!!.text)
        about.dismiss()

        shadowOf(activity).clickMenuItem(R.id.action_play_store_publisher)
        // The publisher entry first opens the Play Store app.
        assertEquals("com.android.vending", shadowOf(activity).nextStartedActivity.`package`)
        // checkActivities(true) makes Robolectric reject intents that no activity resolves, so the
        // second click takes the not-found path and shows a toast.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.action_play_store_publisher)
        assertEquals(activity.getString(R.string.error_play_store_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun drawerSwitchesMapsAndKeepsTheQuery() {
        val controller = Robolectric.buildActivity(TwoMapsActivity::class.java).setup()
        settle()
        val activity = controller.get()
        val menu = activity.findViewById<NavigationView>(R.id.navigation_view)!!.menu
        assertEquals(2, menu.size())
        assertTrue(menu.getItem(0).isChecked)
        val firstMapView = activity.supportFragmentManager.findFragmentById(R.id.map)!!.requireView()
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "camp"))
        // The query is delivered before the switch, so the second map starts filtered to the camps
        // p1 and p4.
        activity.onNavigationItemSelected(menu.getItem(1))
        settle()
        assertEquals("Second map", activity.supportFragmentManager.findFragmentById(R.id.map)!!.requireArguments().getString("name"))
        assertTrue(menu.getItem(1).isChecked)
        assertFalse(menu.getItem(0).isChecked)
        assertEquals(setOf("p1", "p4"), activity.shownPois())

        // The first map's view went with its switch; its markers are no longer updated.
        activity.userDataViewModel.setFilters(listOf(FilterStatus("camp", false)))
        // Turning the camp filter off empties the map that is now shown.
        settle { activity.shownPois().isEmpty() }
        assertEquals(emptySet<String>(), activity.shownPois())
        assertEquals(setOf("p1", "p4"), firstMapView.shownPois())
    }

    @Test
    fun wipMessageIsShownUntilDismissed() {
        val controller = Robolectric.buildActivity(WipActivity::class.java).setup()
        settle { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        // A recreated activity shows no notice after dismissal, so only the first dialog is ever
        // shown.
        controller.recreate()
        settle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
