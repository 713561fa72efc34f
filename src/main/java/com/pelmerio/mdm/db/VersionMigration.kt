/*
 * Holds the larger set of schema steps for Room upgrades, picked by migrationId and used by most
 * of AppDatabase's version steps. Each branch runs its statements in order, adding columns,
 * creating tables, or rebuilding a table whose key SQLite cannot change with ALTER TABLE. Some
 * branches backfill a new column with UPDATE right after adding it, so rows already present get a
 * value instead of NULL.
 */
package com.pelmerio.mdm.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// migrationId selects which schema change this migration applies
class VersionMigration(startVersion: Int, endVersion: Int, val migrationId: Int) : Migration(startVersion, endVersion) {
    override fun migrate(database: SupportSQLiteDatabase) = when (migrationId) {
        // This branch runs no statements, so the version step passes without touching the schema.
        0 -> {
        }
        1 -> {
            database.execSQL("ALTER TABLE AppDetails ADD COLUMN vpnAlwaysOn INTEGER")
        }
        2 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN fireRules INTEGER")
        }
        3 -> {
            database.execSQL("ALTER TABLE SetupSettings ADD COLUMN extra_perm_calls INTEGER")
        }
        4 -> {
            // SQLite's ALTER TABLE cannot change a primary key or add a constraint, so the table
            // is copied: create the new shape, copy the rows, drop the old table, then rename.
            // Rows get fresh ids from AUTOINCREMENT during the copy. The old packageActivity key
            // means no pair can be duplicated, so the UNIQUE constraint cannot reject the copy.
            database.execSQL("CREATE TABLE IF NOT EXISTS `ManagedActivities_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , `packageName` TEXT NOT NULL, `packageActivity` TEXT NOT NULL, UNIQUE(`packageName`, `packageActivity`))")
            database.execSQL("INSERT INTO `ManagedActivities_new` (packageName, packageActivity) SELECT packageName, packageActivity FROM ManagedActivities")
            // The drop must come before the rename, because the target name stays taken until the
            // old table is gone.
            database.execSQL("DROP TABLE `ManagedActivities`")
            database.execSQL("ALTER TABLE `ManagedActivities_new` RENAME TO `ManagedActivities`")
        }
        5 -> {
            database.execSQL("ALTER TABLE AppDetails ADD COLUMN deviceFunctionMode INTEGER")
        }
        6 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN special_connection_apps TEXT")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN app_detect_action_type TEXT")
        }
        7 -> {
            // action is quoted with backticks because ACTION is an SQLite keyword.
            database.execSQL("""CREATE TABLE IF NOT EXISTS MessageData (
    id TEXT PRIMARY KEY NOT NULL,
    type TEXT,
    priority INTEGER NOT NULL,
    sender TEXT,
    senderId TEXT,
    sendTimestamp INTEGER NOT NULL,
    timeToLive INTEGER NOT NULL,
    `action` TEXT NOT NULL,
    body TEXT
)""")
            database.execSQL("""CREATE TABLE IF NOT EXISTS ReceivedMessageStatus (
    id TEXT PRIMARY KEY NOT NULL,
    isRead INTEGER NOT NULL,
    isExpanded INTEGER NOT NULL,
    modifiedTimestamp INTEGER NOT NULL
)""")
        }
        8 -> {
            database.execSQL("""CREATE TABLE IF NOT EXISTS AppInProcess (
    id INTEGER PRIMARY KEY NOT NULL,
    packageName TEXT NOT NULL,
    actionName TEXT NOT NULL
)""")
        }
        9 -> {
            database.execSQL("""CREATE TABLE IF NOT EXISTS RuntimeAppStatus (
    id INTEGER PRIMARY KEY NOT NULL,
    isVPNActive INTEGER NOT NULL,
    isDebugModeActive INTEGER NOT NULL
)""")
        }
        10 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN vpn_function_type TEXT")
            database.execSQL("ALTER TABLE RuntimeAppStatus ADD COLUMN vpnType TEXT")
            database.execSQL("ALTER TABLE RuntimeAppStatus ADD COLUMN vpnMode TEXT")
        }
        11 -> {
            database.execSQL("ALTER TABLE AppDetails ADD COLUMN btKey TEXT")
        }
        12 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN force_pin INTEGER")
        }
        13 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN is_vpn_generic_mode INTEGER")
            // Dropping and recreating resets RuntimeAppStatus to the shape from branch 9. This
            // removes the vpnType and vpnMode columns added by branch 10 and deletes any stored
            // row.
            database.execSQL("DROP TABLE IF EXISTS RuntimeAppStatus")
            database.execSQL("""CREATE TABLE IF NOT EXISTS RuntimeAppStatus (
    id INTEGER PRIMARY KEY NOT NULL,
    isVPNActive INTEGER NOT NULL,
    isDebugModeActive INTEGER NOT NULL
)""")
            // Seeds one row with id 0 and both flags 0, so the table is not empty after this
            // upgrade.
            database.execSQL("INSERT INTO RuntimeAppStatus(id, isVPNActive, isDebugModeActive) VALUES(0, 0, 0)")
        }
        14 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN whatsapp_block_groups INTEGER")
        }
        15 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN meta_apps TEXT")
            database.execSQL("""CREATE TABLE IF NOT EXISTS NotifiedMetaApp (
    id INTEGER PRIMARY KEY NOT NULL,
    packageName TEXT NOT NULL,
    notificationDateTime INTEGER NOT NULL
)""")
        }
        16 -> {
            // add PolicyConfig table column delay_update_policy
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN delay_update_policy TEXT")
        }
        17 -> {
            // add AppConfigFromRemote table columns: logs_upload_path, logs_user, logs_pass
            database.execSQL("ALTER TABLE AppConfigFromRemote ADD COLUMN logs_upload_path TEXT")
            database.execSQL("ALTER TABLE AppConfigFromRemote ADD COLUMN logs_user TEXT")
            database.execSQL("ALTER TABLE AppConfigFromRemote ADD COLUMN logs_pass TEXT")
        }
        18 -> {
            // add PolicyConfig table column stop_mobile_data_on_captive_network
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN stop_mobile_data_on_captive_network INTEGER")
        }
        19 -> {
            // add PolicyConfig table column force_ac_method
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN force_ac_method TEXT")
        }
        20 -> {
            // add PolicyConfig table column global_proxy_restore
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN global_proxy_restore INTEGER")
            // ADD COLUMN without a DEFAULT leaves existing rows NULL; this UPDATE gives them 0.
            // Rows inserted later are not touched by it.
            database.execSQL("UPDATE PolicyConfig SET global_proxy_restore = 0 WHERE global_proxy_restore IS NULL")
        }
        21 -> {
            // add AppConfigFromRemote table columns update_policy_config_timeout, update_app_reporting_timeout
            database.execSQL("ALTER TABLE AppConfigFromRemote ADD COLUMN update_policy_config_timeout INTEGER")
            database.execSQL("ALTER TABLE AppConfigFromRemote ADD COLUMN update_app_reporting_timeout INTEGER")
        }
        22 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN user_group TEXT")
        }
        23 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN whatsapp_block_channels TEXT")
        }
        24 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN allow_app_review_request INTEGER")
            // The table is created here with an id primary key; the else branch later rebuilds it
            // keyed by packageName.
            database.execSQL("""CREATE TABLE IF NOT EXISTS ReviewReqApps (
    id INTEGER PRIMARY KEY NOT NULL,
    packageName TEXT NOT NULL,
    timestamp INTEGER NOT NULL
)""")
        }
        25 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN fireRulesProxy INTEGER")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN fireProxyApps TEXT")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN use_proxy_servers TEXT")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN use_api_servers TEXT")
        }
        26 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN whatsapp_block_ai_chats TEXT")
        }
        27 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN net_priority_strength INTEGER")
            // Each new column is filled for existing rows right after it is added:
            // net_priority_strength gets 3, net_prioritise_ips 0, net_parallel_ips 0 and
            // net_limit_ip_attempts 1.
            database.execSQL("UPDATE PolicyConfig SET net_priority_strength = 3 WHERE net_priority_strength IS NULL")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN net_prioritise_ips INTEGER")
            database.execSQL("UPDATE PolicyConfig SET net_prioritise_ips = 0 WHERE net_prioritise_ips IS NULL")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN net_parallel_ips INTEGER")
            database.execSQL("UPDATE PolicyConfig SET net_parallel_ips = 0 WHERE net_parallel_ips IS NULL")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN net_limit_ip_attempts INTEGER")
            database.execSQL("UPDATE PolicyConfig SET net_limit_ip_attempts = 1 WHERE net_limit_ip_attempts IS NULL")
        }
        28 -> {
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN global_proxy_restore_delay INTEGER")
            // The same pattern applies here: existing PolicyConfig rows get restore delay 3, time
            // repeat 0 and time flex 0.
            database.execSQL("UPDATE PolicyConfig SET global_proxy_restore_delay = 3 WHERE global_proxy_restore_delay IS NULL")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN global_proxy_restore_time_repeat INTEGER")
            database.execSQL("UPDATE PolicyConfig SET global_proxy_restore_time_repeat = 0 WHERE global_proxy_restore_time_repeat IS NULL")
            database.execSQL("ALTER TABLE PolicyConfig ADD COLUMN global_proxy_restore_time_flex INTEGER")
            database.execSQL("UPDATE PolicyConfig SET global_proxy_restore_time_flex = 0 WHERE global_proxy_restore_time_flex IS NULL")
        }
        else -> {
            // Id 29 (step 37→38) reaches this branch. The rebuild makes packageName the primary
            // key and drops the id column. GROUP BY packageName leaves one row per package, which
            // the new key requires; otherwise the INSERT would fail. For a bare column such as
            // timestamp under GROUP BY, SQLite takes the value from one of the grouped rows.
            database.execSQL("CREATE TABLE ReviewReqApps_New (packageName TEXT PRIMARY KEY NOT NULL, timestamp INTEGER NOT NULL)")
            database.execSQL("INSERT INTO ReviewReqApps_New (packageName, timestamp) \nSELECT packageName, timestamp FROM ReviewReqApps GROUP BY packageName")
            database.execSQL("DROP TABLE ReviewReqApps")
            database.execSQL("ALTER TABLE ReviewReqApps_New RENAME TO ReviewReqApps")
        }
    }
}
