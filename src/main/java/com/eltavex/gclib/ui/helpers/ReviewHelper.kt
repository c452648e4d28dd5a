/*
 * Prompts for an in-app store review once the user's action count reaches a rising threshold.
 * Creating the helper subscribes to the action count on the activity, so each change re-checks
 * shouldAsk. When the check passes, a review flow is requested and then launched. Only a
 * successful launch records a review request, which raises the next threshold.
 */
package com.eltavex.gclib.ui.helpers

import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.eltavex.gclib.ui.activities.BaseMainActivity

class ReviewHelper(private val baseMainActivity: BaseMainActivity) {
    private val userDataViewModel = baseMainActivity.userDataViewModel
    private var manager: ReviewManager? = null

    init {
        userDataViewModel.getStatisticUserActionCount().observe(baseMainActivity, { handleStatisticChange() })
    }

    private fun handleStatisticChange() {
        if(shouldAsk()) {
            review()
        }
    }

    private fun review() {
        // The manager is created on the first prompt and reused for later ones.
        if(manager == null) {
            manager = ReviewManagerFactory.create(baseMainActivity)
        }

        val task = manager?.requestReviewFlow()
        task?.addOnCompleteListener { completed ->
            if(completed.isSuccessful) {
                val reviewInfo = completed.getResult()
                manager?.launchReviewFlow(baseMainActivity, reviewInfo)
                    ?.addOnCompleteListener {
                        if(it.isSuccessful) {
                            // A failed request or launch records nothing, so the next change in
                            // the action count can ask again.
                            userDataViewModel.addReviewRequest()
                        }
                    }
            }
        }
    }

    // Ask after 30 user actions, then every 5 more per review already requested
    private fun shouldAsk(): Boolean {
        // Missing values count as 0, so with no stored data the first prompt needs 30 actions.
        val score = userDataViewModel.getStatisticUserActionCount().value ?: 0L
        val reviewRequestCount = userDataViewModel.getStatisticReviewRequestCount().value ?: 0L

        // With 2 requests recorded the threshold is 30 + 2 * 5 = 40, so 39 actions do not ask and
        // 40 do.
        return score >= (30 + reviewRequestCount * 5)
    }
}
