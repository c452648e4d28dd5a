/*
 * Shows a dialog offering two ways to remove ads: buying the given SKU, or watching a rewarded ad.
 * show() inflates the layout and builds the dialog. It then binds the watch button's enabled state
 * to the LiveData, sets the buy button's label to the SKU price and wires both buttons. Each
 * button dismisses the dialog before calling the Listener, and every dismissal detaches the
 * LiveData observer.
 */
package com.eltavex.gclib.ui.dialogs

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.android.billingclient.api.SkuDetails
import com.eltavex.gclib.R
import com.eltavex.gclib.ui.activities.BaseMainActivity

class RemoveAdsDialog(private val activity: BaseMainActivity,
                      private val skuDetails: SkuDetails,
                      private val isRewardedAdAvailable: LiveData<Boolean>,
                      private val listener: Listener) {

    fun show() {
        val view = createView()
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_remove_ads_title)
            .setView(view)
            .setNegativeButton(R.string.dialog_remove_ads_negative_button) { _, _ -> }
            .create()

        val watchButton = view.findViewById<Button>(R.id.watch_button)
        // The observer is bound to the activity's lifecycle and removed when the dialog is
        // dismissed. LiveData sends its current value once the observer becomes active.
        val observer = Observer<Boolean> { isAvailable -> watchButton.isEnabled = isAvailable }
        isRewardedAdAvailable.observe(activity, observer)
        // Without this, the observer would keep updating a button in a closed dialog until the
        // activity itself is destroyed.
        dialog.setOnDismissListener { isRewardedAdAvailable.removeObserver(observer) }

        watchButton.setOnClickListener {
            // Dismissing first closes the dialog and removes the observer before the listener
            // starts its own flow.
            dialog.dismiss()
            listener.onWatch()
        }

        val buyButton = view.findViewById<Button>(R.id.buy_button)
        // The billing library provides the price already formatted for display, so it is shown as
        // is.
        buyButton.text = skuDetails.price
        buyButton.setOnClickListener {
            dialog.dismiss()
            listener.onBuy()
        }

        dialog.show()
    }

    private fun createView(): View {
        val inflater = activity.getSystemService(LayoutInflater::class.java)!!
        // A null parent is used because the AlertDialog supplies the container once setView
        // attaches this view.
        return inflater.inflate(R.layout.view_remove_ads, null)
    }

    /**
     * Exactly one of these methods is called per button press, after the dialog has been
     * dismissed.
     */
    interface Listener {
        fun onBuy()

        fun onWatch()
    }
}
