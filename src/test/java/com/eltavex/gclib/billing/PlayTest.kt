/*
 * Drives MainActivity against the billing, ads and review classes from the stubs folder to check
 * ad removal. A canceled purchase flow keeps the banner. A delivered purchase hides every
 * remove-ads entry and gets acknowledged. A rewarded ad drops the banner. Review prompts follow
 * the count of user actions. Each test resets the app singletons before its lazy activity is first
 * touched.
 */
package com.eltavex.gclib.billing

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.eltavex.gamecompaniondaysgone.MainActivity
import com.eltavex.gclib.R
import com.eltavex.gclib.resetSingletons
import com.eltavex.gclib.settle
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.google.android.gms.ads.AdView
import com.google.android.play.core.review.ReviewManager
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

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() } }
    private val adFrame by lazy { activity.findViewById<FrameLayout>(R.id.ad_frame) }
    private val menu by lazy { activity.findViewById<Toolbar>(R.id.toolbar).menu }

    @Before
    fun reset() = resetSingletons()

    private fun openRemoveAdsDialog(): View {
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads)
        settle()
        // The buy button is used to find the latest dialog; its root view is returned so callers
        // can reach the other buttons too.
        return ShadowDialog.getLatestDialog().findViewById<View>(R.id.buy_button)!!.rootView
    }

    @Test
    fun buyingWithTheStandInLeavesTheAppUnpaid() {
        assertTrue(adFrame.getChildAt(0) is AdView)
        assertTrue(menu.findItem(R.id.action_remove_ads).isVisible)
        val dialog = openRemoveAdsDialog()
        val buy = dialog.findViewById<Button>(R.id.buy_button)
        // The price is the one the BillingClient in use lists for remove_ads.
        assertEquals("€1.99", buy.text)
        // The BillingClient in use answers the purchase flow with USER_CANCELED, so the purchased
        // flag stays false and the banner stays.
        buy.performClick()
        settle()
        assertEquals(false, activity.billingViewModel.removeAdsPurchased.value)
        assertTrue(adFrame.getChildAt(0) is AdView)
    }

    @Test
    fun purchaseHidesAdsAndShowsThanks() {
        // Touching the lazy activity builds it along with its billing client, which
        // deliverTestPurchase reports to as the last client built.
        activity
        BillingClient.deliverTestPurchase(Purchase(listOf("remove_ads"), "token", Purchase.PurchaseState.PURCHASED, false))
        settle()
        assertEquals(0, adFrame.childCount)
        assertFalse(menu.findItem(R.id.action_remove_ads).isVisible)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.remove_ads_button).visibility)
        assertTrue(menu.findItem(R.id.action_thanks).isVisible)
        assertTrue(BillingClient.testPurchases.single().isAcknowledged)
    }

    @Test
    fun watchingARewardedAdRemovesTheBanner() {
        val watch = openRemoveAdsDialog().findViewById<Button>(R.id.watch_button)
        assertTrue(watch.isEnabled)
        watch.performClick()
        // The reward is applied asynchronously, so the wait ends once the ad frame is empty rather
        // than after a fixed number of idles.
        settle { adFrame.childCount == 0 }
        assertEquals(true, activity.userDataViewModel.reward1HourAdFreeActive.value)
        assertEquals(0, adFrame.childCount)
    }

    @Test
    fun reviewIsAskedAt30ActionsThenAt35() {
        // A companion counter shared by all tests, reset so this test counts only its own
        // launches.
        ReviewManager.launchCount = 0
        val viewModel = activity.userDataViewModel
        fun markPois(count: Int) = repeat(count) {
            viewModel.upsert(PoiStatus("p1", "camp", it % 2 == 0))
            // After the first mark this condition already holds, so later marks move on after a
            // single idle of the main looper.
            settle { viewModel.getStatisticUserActionCount().value!! > 0 }
        }
        // 29 marks stay below the first prompt. The 30th launches one review, the next 4 launch
        // nothing, and the 35th launches the second.
        markPois(29)
        settle()
        assertEquals(0, ReviewManager.launchCount)
        markPois(1)
        settle { ReviewManager.launchCount > 0 }
        settle { viewModel.getStatisticReviewRequestCount().value == 1L }
        assertEquals(1, ReviewManager.launchCount)
        markPois(4)
        settle()
        assertEquals(1, ReviewManager.launchCount)
        markPois(1)
        settle { ReviewManager.launchCount > 1 }
        assertEquals(2, ReviewManager.launchCount)
    }
}
