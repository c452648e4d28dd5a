// Stand-in for the Mobile Ads SDK (not served by any reachable registry): a plain "Ad" box.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    var adUnitId = ""

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(adSize: AdSize) {
        minHeight = (adSize.height * resources.displayMetrics.density).toInt()
    }

    /**
     * Does nothing in this stub; the real AdView requests and displays an ad.
     */
    fun loadAd(adRequest: AdRequest) {}
}

class AdSize private constructor(val height: Int) {
    companion object {
        val BANNER = AdSize(50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}
