package com.eltavex.gclib.userdata.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Version 1 held only `PoiStatus` (`id` TEXT NOT NULL PRIMARY KEY, `completed` INTEGER NOT NULL).
private fun migration(from: Int, vararg sql: String): Migration = object : Migration(from, from + 1) {
    override fun migrate(db: SupportSQLiteDatabase) {
        sql.forEach { db.execSQL(it) }
    }
}

val MIGRATION_1_2 = migration(1,
    "CREATE TABLE IF NOT EXISTS `Reward` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")

val MIGRATION_2_3 = migration(2,
    "CREATE TABLE IF NOT EXISTS `FilterStatus` (`id` TEXT NOT NULL, `status` INTEGER NOT NULL, PRIMARY KEY(`id`))")

val MIGRATION_3_4 = migration(3,
    "CREATE TABLE IF NOT EXISTS `Setting` (`id` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`id`))")

// Rebuilt rather than altered, so typeId gets no default; existing rows get an empty one.
val MIGRATION_4_5 = migration(4,
    "CREATE TABLE IF NOT EXISTS `PoiStatus_new` (`id` TEXT NOT NULL, `typeId` TEXT NOT NULL, `completed` INTEGER NOT NULL, PRIMARY KEY(`id`))",
    "INSERT INTO `PoiStatus_new` (`id`, `typeId`, `completed`) SELECT `id`, '', `completed` FROM `PoiStatus`",
    "DROP TABLE `PoiStatus`",
    "ALTER TABLE `PoiStatus_new` RENAME TO `PoiStatus`")

val MIGRATION_5_6 = migration(5,
    "CREATE INDEX IF NOT EXISTS `index_Reward_category_timestamp` ON `Reward` (`category`, `timestamp`)")
