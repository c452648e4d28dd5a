// Stand-in for the Play Core review API (not served by any reachable registry): succeeds at once, showing nothing.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.tasks.Task

class ReviewInfo

class ReviewManager {
    fun requestReviewFlow(): Task<ReviewInfo> = Task(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Unit> {
        launchCount++
        return Task(Unit)
    }

    companion object {
        // Test hook: review flows launched so far.
        var launchCount = 0
    }
}

object ReviewManagerFactory {
    fun create(context: Context) = ReviewManager()
}
