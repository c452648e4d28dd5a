/*
 * Checks that user data persists through Room. A POI marked complete in the details panel must
 * survive activity recreation. A setting must read back after it is written. The one-hour ad-free
 * reward must expire on the main looper clock. A version 1 database file must be upgraded to
 * version 6 with its rows kept.
 */
package com.eltavex.gclib.userdata

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.widget.CheckBox
import com.eltavex.gamecompaniondaysgone.MainActivity
import com.eltavex.gclib.R
import com.eltavex.gclib.allViews
import com.eltavex.gclib.resetSingletons
import com.eltavex.gclib.settle
import com.eltavex.gclib.tapPoi
import com.eltavex.gclib.ui.views.PoiMarkerView
import com.eltavex.gclib.userdata.entities.Setting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UserDataTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = resetSingletons()

    @Test
    fun poiMarkedInDetailsIsStoredAndShownAfterRestart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        controller.get().tapPoi("p3")
        val box = controller.get().findViewById<CheckBox>(R.id.completed)
        assertFalse(box.isChecked)
        box.performClick()

        // Recreation builds a new activity on the same database, so the box clicked above must
        // come back as a half-alpha marker and a checked box.
        val activity = controller.recreate().get()
        val marker = { activity.window.decorView.allViews().filterIsInstance<PoiMarkerView>().first { it.poi.id == "p3" } }
        settle { marker().alpha == 0.5f }
        assertEquals(0.5f, marker().alpha)
        activity.tapPoi("p3")
        assertTrue(activity.findViewById<CheckBox>(R.id.completed).isChecked)
    }

    @Test
    fun settingRoundTrip() {
        val viewModel = UserDataViewModel(app)
        val setting = viewModel.getSetting("theme")
        // The LiveData is observed so that it loads at all; unobserved, its value would stay null.
        setting.observeForever {}
        viewModel.upsert(Setting("theme", "2"))
        settle { setting.value != null }
        assertEquals("2", setting.value?.value)
    }

    @Test
    fun adFreeRewardLastsOneHour() {
        val viewModel = UserDataViewModel(app)
        val active = viewModel.reward1HourAdFreeActive
        active.observeForever {}
        settle { active.value != null }
        assertEquals(false, active.value)
        viewModel.addReward1HourAdFree()
        settle { active.value == true }
        assertEquals(true, active.value)
        // 61 minutes of main looper time pass the one-hour mark, so the reward must turn inactive
        // with no further waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        assertEquals(false, active.value)
    }

    @Test
    fun version1DatabaseIsMigratedWithItsRows() {
        // Closes and forgets the instance that reset opened, so the next getInstance opens the
        // hand-built file below.
        UserDataDb.getInstance(app).close()
        UserDataDb.clearInstance()
        val file = app.getDatabasePath("user_data_db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE PoiStatus (id TEXT NOT NULL PRIMARY KEY, completed INTEGER NOT NULL)")
            it.execSQL("INSERT INTO PoiStatus VALUES ('p1', 1)")
            // The version 1 schema: PoiStatus with only id and completed, unlike the three-field
            // entity used elsewhere.
            it.version = 1
        }
        val db = UserDataDb.getInstance(app).openHelper.writableDatabase
        // Opening the writable database runs the migrations, after which the version is 6 and row
        // p1 is still completed.
        assertEquals(6, db.version)
        db.query("SELECT id, completed FROM PoiStatus").use {
            assertTrue(it.moveToFirst())
            assertEquals("p1", it.getString(0))
            assertEquals(1, it.getInt(1))
        }
    }
}
