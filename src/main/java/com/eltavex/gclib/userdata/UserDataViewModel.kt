/*
 * Gives the UI LiveData views of user data in a Room database and runs every write on one
 * background thread inside a transaction. Counts of user actions and review requests are stored as
 * Setting rows and mirrored from the settings list into their own LiveData. The ad-free reward is
 * active for an hour after the newest reward's timestamp, and a main-thread timer turns it off
 * when the hour ends.
 */
package com.eltavex.gclib.userdata

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.eltavex.gclib.userdata.entities.FilterStatus
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.eltavex.gclib.userdata.entities.Reward
import com.eltavex.gclib.userdata.entities.RewardCategory
import com.eltavex.gclib.userdata.entities.Setting
import java.util.concurrent.Executors

class UserDataViewModel(application: Application) : AndroidViewModel(application) {
    private val db = UserDataDb.getInstance(application)
    // One thread, so writes run in order and off the main thread.
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Uses the main looper, so the expiry runnable sets LiveData values on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    val poiStatusList: LiveData<List<PoiStatus>> = db.poiStatusDao().getAll()
    val filterStatusList: LiveData<List<FilterStatus>> = db.filterStatusDao().getAll()
    val settingsList: LiveData<List<Setting>> = db.settingsDao().getAll()

    private val userActionCount = MediatorLiveData<Long>()
    private val reviewRequestCount = MediatorLiveData<Long>()

    private val rewardActive = MediatorLiveData<Boolean>()
    val reward1HourAdFreeActive: LiveData<Boolean> = rewardActive
    private val rewardExpired = Runnable { rewardActive.value = false }

    init {
        // Mediator sources are followed only while the mediator is observed, so each count updates
        // only while something watches it.
        reviewRequestCount.addSource(settingsList) { setCount(reviewRequestCount, it, REVIEW_REQUEST_COUNT_KEY) }
        // The review count is set first, so it is current when the action count is observed.
        userActionCount.addSource(settingsList) {
            setCount(reviewRequestCount, it, REVIEW_REQUEST_COUNT_KEY)
            setCount(userActionCount, it, USER_ACTION_COUNT_KEY)
        }

        // Any earlier expiry timer is dropped before the new state is set, so only the newest
        // reward's timer can fire.
        rewardActive.addSource(db.rewardDao().getLatest(RewardCategory.AD_FREE_1_HOUR)) { reward ->
            handler.removeCallbacks(rewardExpired)
            // Example: a reward 45 minutes old leaves 3,600,000 - 2,700,000 = 900,000 ms, so it is
            // active and expires in 900,000 ms. No reward gives 0, which is inactive.
            val remaining = reward?.let { it.timestamp + HOUR_MS - System.currentTimeMillis() } ?: 0L
            rewardActive.value = remaining > 0
            if (remaining > 0) handler.postDelayed(rewardExpired, remaining)
        }
    }

    fun getPoiStatus(id: String): LiveData<PoiStatus> = db.poiStatusDao().get(id)

    // Each change of a POI counts as one user action.
    fun upsert(poiStatus: PoiStatus) = write {
        db.poiStatusDao().upsert(poiStatus)
        // Runs in the same transaction as the POI write.
        increment(USER_ACTION_COUNT_KEY)
    }

    fun setFilters(list: List<FilterStatus>) = write { db.filterStatusDao().upsert(list) }

    fun getSetting(key: String): LiveData<Setting?> = db.settingsDao().get(key)

    fun upsert(setting: Setting) = write { db.settingsDao().upsert(setting) }

    fun setSettings(list: List<Setting>) = write { db.settingsDao().upsert(list) }

    fun getStatisticUserActionCount(): LiveData<Long> = userActionCount

    fun getStatisticReviewRequestCount(): LiveData<Long> = reviewRequestCount

    fun addReviewRequest() = write { increment(REVIEW_REQUEST_COUNT_KEY) }

    fun addReward1HourAdFree() = write {
        db.rewardDao().insert(Reward(category = RewardCategory.AD_FREE_1_HOUR, timestamp = System.currentTimeMillis()))
    }

    override fun onCleared() {
        handler.removeCallbacks(rewardExpired)
        // Writes already queued still run, because shutdown lets submitted tasks finish.
        executor.shutdown()
    }

    private fun write(block: Runnable) = executor.execute { db.runInTransaction(block) }

    /**
     * Reads the count, adds one and writes it back; a missing or non-numeric value counts as 0, so
     * a stored "abc" becomes "1". All writes share one thread, so two increments don't interleave.
     */
    private fun increment(key: String) {
        val count = db.settingsDao().find(key)?.value?.toLongOrNull() ?: 0L
        db.settingsDao().upsert(Setting(key, (count + 1).toString()))
    }

    // Sets the stored count, or 0 when missing, only when it differs.
    private fun setCount(target: MediatorLiveData<Long>, list: List<Setting>, key: String) {
        val count = list.find { it.id == key }?.value?.toLongOrNull() ?: 0L
        // Skipping equal values avoids notifying observers again.
        if (target.value != count) target.value = count
    }

    companion object {
        private const val USER_ACTION_COUNT_KEY = "statistic_user_action_count"
        private const val REVIEW_REQUEST_COUNT_KEY = "statistic_review_request_count"
        private const val HOUR_MS = 60 * 60 * 1000L
    }
}
