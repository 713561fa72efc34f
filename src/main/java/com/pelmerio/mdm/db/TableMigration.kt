/*
 * Applies one of several fixed SQL schema changes, chosen by migrationId, when Room upgrades the
 * database across this migration's version step. Most branches add nullable columns to
 * PolicyConfig, which SQLite does in place and which leaves existing rows NULL; two branches
 * create tables. Branch ids are independent of version numbers, and AppDatabase decides which id
 * runs at which step.
 */
package com.pelmerio.mdm.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// migrationId selects which schema change this migration applies
class TableMigration(startVersion: Int, endVersion: Int, val migrationId: Int) : Migration(startVersion, endVersion) {
    override fun migrate(database: SupportSQLiteDatabase) = when (migrationId) {
        0 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN fireAllow TEXT")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN fireDeny TEXT")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN fireRedirect TEXT")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN fireRedirectException TEXT")
        }
        1 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN apps_management TEXT")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN apps_management_enabled INTEGER")
        }
        2 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN frp INTEGER")
        }
        3 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN update_alpha_pass TEXT")
        }
        4 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN apn_enforce_v6 INTEGER")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN global_proxy_off INTEGER")
        }
        5 -> {
            // packageActivity is the primary key here; VersionMigration branch 4 later rebuilds
            // this table with an autoincrement id and a unique pair.
            database.execSQL("CREATE TABLE IF NOT EXISTS `ManagedActivities` (`packageName` TEXT NOT NULL, `packageActivity` TEXT PRIMARY KEY NOT NULL)")
        }
        6 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN ui_btn_vpn INTEGER")
        }
        7 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN vpn_function_mode TEXT")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN vpn_allow_list TEXT")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN vpn_deny_list TEXT")
        }
        8 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN force_restore_apps_list TEXT")
        }
        else -> {
            // The else branch catches every id not listed above, and id 9 reaches it. IF NOT
            // EXISTS makes this a no-op when the table is already present.
            database.execSQL("CREATE TABLE IF NOT EXISTS `UpdatesHistoryEntity` (`id` INTEGER PRIMARY KEY NOT NULL, `updatetype` TEXT NOT NULL, `updatetime` TEXT NOT NULL,`updatereason` TEXT, `updatestatus` INTEGER NOT NULL)")
        }
    }
}
