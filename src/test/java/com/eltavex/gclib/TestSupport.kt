package com.eltavex.gclib

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import com.android.billingclient.api.BillingClient
import com.eltavex.gclib.billing.BillingRepository
import com.eltavex.gclib.ui.views.PoiMarkerView
import com.eltavex.gclib.userdata.UserDataDb
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds (Room answers on its own threads), 3 s at most. */
fun settle(until: () -> Boolean = { false }) {
    repeat(120) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(25)
    }
}

/**
 * App singletons outlive a Robolectric test; each test starts from new ones. Earlier tests' activities
 * are forgotten, or a night mode change would recreate them. The database is opened here: an
 * activity's applicationContext can still be the first test's, with its database file.
 */
fun resetSingletons() {
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    val app = RuntimeEnvironment.getApplication()
    UserDataDb.getInstance(app).close()
    UserDataDb.clearInstance()
    UserDataDb.getInstance(app)
    BillingRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    BillingClient.testPurchases.clear()
}

fun View.allViews(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.allViews() } ?: emptySequence())

/** Ids of the POIs whose markers are on the map now. */
fun Activity.shownPois(): Set<String> = window.decorView.shownPois()

fun View.shownPois(): Set<String> = allViews().filterIsInstance<PoiMarkerView>().map { it.poi.id }.toSet()

fun View.touch(action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
}

/** Taps the POI's marker where the map view receives it. */
fun Activity.tapPoi(id: String) {
    val marker = window.decorView.allViews().filterIsInstance<PoiMarkerView>().first { it.poi.id == id }
    val map = marker.parent as View
    val x = marker.x + marker.width / 2f
    val y = marker.y + marker.height / 2f
    map.touch(MotionEvent.ACTION_DOWN, x, y)
    map.touch(MotionEvent.ACTION_UP, x, y)
    settle()
}
