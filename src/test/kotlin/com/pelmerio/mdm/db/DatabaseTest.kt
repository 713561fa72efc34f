/*
 * Tests the Room database directly through its DAOs and repositories. freshDb closes and forgets
 * the shared AppDatabase.instance before it builds a new database object. The migration test
 * creates the current schema, strips it down to version 1 with raw SQLite and marks it as version
 * 1. It then reopens the file through AppDatabase so that every migration runs over an existing
 * row. The other tests check the defaults of a new database and that updating one runtime flag
 * keeps the other.
 */
package com.pelmerio.mdm.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.db.entities.RuntimeAppStatus
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import com.pelmerio.mdm.db.repository.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1/J2: the Room store, its upgrade path 1 to 41, and the rules jobs rely on. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun freshDb(): AppDatabase {
        // The previous instance is closed and cleared so that the new AppDatabase does not share
        // its open connection.
        AppDatabase.instance?.close()
        AppDatabase.instance = null
        return AppDatabase(ctx)
    }

    /**
     * Closes the database and stops Koin after each test.
     */
    @After fun close() { AppDatabase.instance?.close(); org.koin.core.context.stopKoin() }

    @Test fun migratesVersion1DatabaseToCurrent() = runBlocking {
        // Opening the writable database creates the file at the current schema version.
        freshDb().openHelper.writableDatabase
        // Room's connection is closed so that raw SQLite has the file to itself.
        AppDatabase.instance!!.close()
        AppDatabase.instance = null
        // Version 1 = today's schema minus every table and column that migrations 1 to 41 add.
        SQLiteDatabase.openDatabase(ctx.getDatabasePath("pelmerio-database.db").path, null, 0).use { db ->
            "ManagedActivities UpdatesHistoryEntity MessageData ReceivedMessageStatus AppInProcess RuntimeAppStatus NotifiedMetaApp ReviewReqApps"
                .split(" ").forEach { db.execSQL("DROP TABLE $it") }
            // Each listed table loses the columns the migrations add, one ALTER per column.
            mapOf("AppDetails" to "vpnAlwaysOn deviceFunctionMode btKey", "SetupSettings" to "extra_perm_calls",
                "AppConfigFromRemote" to "logs_upload_path logs_user logs_pass update_policy_config_timeout update_app_reporting_timeout",
                "PolicyConfig" to "fireAllow fireDeny fireRedirect fireRedirectException apps_management apps_management_enabled frp " +
                    "update_alpha_pass apn_enforce_v6 global_proxy_off ui_btn_vpn vpn_function_mode vpn_allow_list vpn_deny_list " +
                    "force_restore_apps_list fireRules special_connection_apps app_detect_action_type vpn_function_type force_pin " +
                    "is_vpn_generic_mode whatsapp_block_groups meta_apps delay_update_policy stop_mobile_data_on_captive_network " +
                    "force_ac_method global_proxy_restore user_group whatsapp_block_channels allow_app_review_request fireRulesProxy " +
                    "fireProxyApps use_proxy_servers use_api_servers whatsapp_block_ai_chats net_priority_strength net_prioritise_ips " +
                    "net_parallel_ips net_limit_ip_attempts global_proxy_restore_delay global_proxy_restore_time_repeat global_proxy_restore_time_flex"
            ).forEach { (t, cols) -> cols.split(" ").forEach { db.execSQL("ALTER TABLE $t DROP COLUMN $it") } }
            // A row with id 7 and log level Warn lets the test check that migration keeps existing
            // data.
            db.execSQL("INSERT INTO PolicyConfig (id, _debug_log) VALUES (?, ?)", arrayOf(7, "Warn"))
            // Setting the version to 1 makes Room run every migration on the next open.
            db.version = 1
        }
        val db = AppDatabase(ctx)
        val policy = PolicyConfigRepository(db.policyConfigDao()).getPolicyConfig().first()!!
        assertEquals("Warn", policy._debug_log)
        // The added columns take their defaults: 3 for priority strength and false for proxy
        // restore.
        assertEquals(3, policy._net_priority_strength)
        assertEquals(false, policy._global_proxy_restore)
        // The recreated runtime status table yields both flags false.
        assertEquals(RuntimeAppStatus(false, false), RuntimeAppStatusRepository(db.runtimeAppStatusDao()).getCurrentAppStatus().first())
        assertEquals(Preferences.defaultAppDetails.androidID, AppDetailsRepository(db.appDetailsDao()).getAppDetails().first().androidID)
    }

    @Test fun freshDatabaseGivesTheDefaults() = runBlocking {
        val db = freshDb()
        assertEquals(Preferences.defaultAppDetails, AppDetailsRepository(db.appDetailsDao()).getAppDetails().first())
        assertEquals(Preferences.defaultSetupSettings, SetupSettingsRepository(db.setupSettingsDao()).getSetupSettings().first())
        // A new database has no config timeout set.
        assertNull(AppConfigRepository(db.appConfigDao()).getAppConfig().first().update_config_timeout)
        val users = UsersRepository(db.userDao())
        // The filtering user is the default until a user with id 2 is stored; afterwards that user
        // is returned.
        assertEquals(Preferences.defaultFilteringCredentials, users.getFilteringUser().first())
        users.insert(UserDetailsEntity(2, "u", "p"))
        assertEquals("u", users.getFilteringUser().first().username)
    }

    @Test fun runtimeStatusUpdateKeepsTheOtherFlag() = runBlocking {
        val repo = RuntimeAppStatusRepository(freshDb().runtimeAppStatusDao())
        // VPN true, debug true, then VPN false leaves (false, true), so the first field is the VPN
        // flag and setting it keeps the debug flag.
        repo.updateVPNState(true)
        repo.updateDebugModeState(true)
        repo.updateVPNState(false)
        assertEquals(RuntimeAppStatus(false, true), repo.getCurrentAppStatus().first())
    }

}
