package com.eltavex.gclib

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import com.android.billingclient.api.BillingClient
import com.eltavex.gclib.billing.BillingRepository
import com.eltavex.gclib.ui.views.PoiMarkerView
import com.eltavex.gclib.userdata.UserDataDb
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds (Room answers on its own threads), 3 s at most. */
fun settle(until: () -> Boolean = { false }) {
    repeat(120) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(25)
    }
}

/** App singletons outlive a Robolectric test; each test starts from none. */
fun resetSingletons() {
    UserDataDb.clearInstance()
    BillingRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    BillingClient.testPurchases.clear()
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}

fun View.allViews(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.allViews() } ?: emptySequence())

/** Ids of the POIs whose markers are on the map now. */
fun Activity.shownPois(): Set<String> =
    window.decorView.allViews().filterIsInstance<PoiMarkerView>().map { it.poi.id }.toSet()
