/*
 * Gives the UI the billing repository's remove-ads product details and purchase flag. The
 * repository is initialized when this view model is created and closed when it is cleared, and
 * purchase passes the activity through to it.
 */
package com.eltavex.gclib.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.android.billingclient.api.SkuDetails

class BillingViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = BillingRepository.getInstance(application)

    val removeAdsSkuDetails: LiveData<SkuDetails> = repository.removeAdsSkuDetails
    val removeAdsPurchased: LiveData<Boolean> = repository.removeAdsPurchased

    init {
        repository.initialize()
    }

    fun purchase(activity: Activity, skuDetails: SkuDetails) = repository.purchase(activity, skuDetails)

    override fun onCleared() {
        repository.close()
    }
}
