/*
 * Declares the Room database that stores point status, rewards, filter status and settings, and
 * hands out one shared instance. getInstance builds the database on first use from the application
 * context, and callers reach the tables through its DAOs. Opening an older file runs the
 * registered migrations in sequence up to version 6.
 */
package com.eltavex.gclib.userdata

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.eltavex.gclib.userdata.dao.FilterStatusDao
import com.eltavex.gclib.userdata.dao.PoiStatusDao
import com.eltavex.gclib.userdata.dao.RewardDao
import com.eltavex.gclib.userdata.dao.SettingsDao
import com.eltavex.gclib.userdata.entities.FilterStatus
import com.eltavex.gclib.userdata.entities.PoiStatus
import com.eltavex.gclib.userdata.entities.Reward
import com.eltavex.gclib.userdata.entities.Setting
import com.eltavex.gclib.userdata.migrations.MIGRATION_1_2
import com.eltavex.gclib.userdata.migrations.MIGRATION_2_3
import com.eltavex.gclib.userdata.migrations.MIGRATION_3_4
import com.eltavex.gclib.userdata.migrations.MIGRATION_4_5
import com.eltavex.gclib.userdata.migrations.MIGRATION_5_6

/**
 * Raising the version needs a matching migration in buildDatabase. Without one, Room fails to open
 * a file stored at an older version.
 */
@Database(entities = [PoiStatus::class, Reward::class, FilterStatus::class, Setting::class], version = 6)
@TypeConverters(FilterGroupConverter::class, PbCategoryConverter::class, RewardCategoryConverter::class, ColorListConverter::class)
abstract class UserDataDb: RoomDatabase() {
    abstract fun poiStatusDao(): PoiStatusDao
    abstract fun rewardDao(): RewardDao
    abstract fun filterStatusDao(): FilterStatusDao
    abstract fun settingsDao(): SettingsDao

    companion object {
        private const val DATABASE_NAME = "user_data_db"

        @Volatile private var instance: UserDataDb? = null

        fun getInstance(context: Context): UserDataDb {
            return instance ?: synchronized(this) {
                // Building from the application context keeps the long-lived instance from holding
                // on to an Activity.
                instance ?: buildDatabase(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Each migration steps up one version and Room chains them. A version 3 file runs 3 to 4,
         * then 4 to 5, then 5 to 6.
         */
        private fun buildDatabase(appContext: Context) =
            Room.databaseBuilder(appContext, UserDataDb::class.java, DATABASE_NAME)
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .build()

        /**
         * Only the cached reference is dropped, under the same lock getInstance uses, so the next
         * getInstance call builds a new database object.
         */
        fun clearInstance() {
            synchronized(this) {
                instance = null
            }
        }
    }
}
