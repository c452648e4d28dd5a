/*
 * Puts a banner ad in adFrame or empties it each time adInfoLiveData emits, and manages a single
 * rewarded ad. loadRewardedAd fetches one unless one is already loading or held, and
 * isRewardedAdAvailable tells when it can be shown. showRewardedAd uses the ad once and records an
 * ad-free hour when the user earns the reward.
 */
package com.eltavex.gclib.ui.helpers

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.eltavex.gclib.userdata.UserDataViewModel

/**
 * Shows the banner while ads can be removed and no ad-free reward is active, and serves one
 * rewarded ad at a time. The context must be the activity.
 */
class AdHelper(
    private val context: Context,
    private val adFrame: FrameLayout,
    private val bannerAdUnit: Int,
    private val rewardedAdUnit: Int,
    private val userDataViewModel: UserDataViewModel,
    adInfoLiveData: LiveData<AdInfo>
) {
    /**
     * A null field means not yet known, and then no banner is shown.
     */
    data class AdInfo(val canPurchaseRemoveAds: Boolean?, val adFreeRewardActive: Boolean?)

    private var banner: AdView? = null
    private var rewardedAd: RewardedAd? = null
    private var loading = false
    private val rewardedAdAvailable = MutableLiveData(false)

    init {
        adInfoLiveData.observe(context as LifecycleOwner) {
            showBanner(it?.canPurchaseRemoveAds == true && it.adFreeRewardActive == false)
        }
    }

    private fun showBanner(show: Boolean) {
        if (!show) {
            adFrame.removeAllViews()
            return
        }
        // Loaded once, then reused.
        val ad = banner ?: AdView(context).also {
            it.adUnitId = context.getString(bannerAdUnit)
            it.setAdSize(AdSize.BANNER)
            it.loadAd(AdRequest.Builder().build())
            banner = it
        }
        // Adding a view that already has a parent throws, hence the check.
        if (ad.parent == null) adFrame.addView(ad)
    }

    fun loadRewardedAd() {
        // At most one rewarded ad is loading or held at a time.
        if (loading || rewardedAd != null) return
        loading = true
        val callback = object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                loading = false
                rewardedAd = ad
                rewardedAdAvailable.value = true
            }
        }
        RewardedAd.load(context, context.getString(rewardedAdUnit), AdRequest.Builder().build(), callback)
    }

    fun isRewardedAdAvailable(): LiveData<Boolean> = rewardedAdAvailable

    fun showRewardedAd() {
        val ad = rewardedAd ?: return
        // Cleared before showing, so the same ad is never shown twice; a new one needs another
        // loadRewardedAd.
        rewardedAd = null
        rewardedAdAvailable.value = false
        // The reward callback stores the ad-free reward through the user data view model.
        ad.show(context as Activity) { userDataViewModel.addReward1HourAdFree() }
    }
}
