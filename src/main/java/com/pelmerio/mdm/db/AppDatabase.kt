/*
 * Defines the Room database for the app: its entity tables, one DAO accessor per group of tables,
 * a process-wide singleton, the chain of schema migrations from version 1 to 41, and a creation
 * callback that seeds default rows. The companion's repository fields each wrap one DAO taken from
 * the singleton, so the first touch of the companion opens the database. A brand-new file gets its
 * tables from the entity list and then gets rows from SeedDefaults. An existing file at an older
 * version is instead walked forward by the registered migrations, one version step at a time.
 */
package com.pelmerio.mdm.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.db.daos.*
import com.pelmerio.mdm.db.entities.*
import com.pelmerio.mdm.db.repository.AppConfigRepository
import com.pelmerio.mdm.db.repository.AppDetailsRepository
import com.pelmerio.mdm.db.repository.AppInProcessRepository
import com.pelmerio.mdm.db.repository.AppUpdatesRepository
import com.pelmerio.mdm.db.repository.AppsRepository
import com.pelmerio.mdm.db.repository.CloudMessagesRepository
import com.pelmerio.mdm.db.repository.ManagedActivitiesRepository
import com.pelmerio.mdm.db.repository.ManagedAppsRepository
import com.pelmerio.mdm.db.repository.NotifiedMetaAppsRepository
import com.pelmerio.mdm.db.repository.PolicyConfigRepository
import com.pelmerio.mdm.db.repository.ReviewReqAppsRepository
import com.pelmerio.mdm.db.repository.RuntimeAppStatusRepository
import com.pelmerio.mdm.db.repository.SetupSettingsRepository
import com.pelmerio.mdm.db.repository.UpdatesHistoryRepository
import com.pelmerio.mdm.db.repository.UsersRepository

/**
 * The entity list and version 41 must stay in step with the migrations. After upgrading, Room
 * checks the schema against these entities and refuses to open if a table or column differs, so a
 * new column here needs a matching migration branch and a higher version. exportSchema writes each
 * version's schema to a JSON file at build time.
 */
@Database(
    entities = [UserDetailsEntity::class, AuthTokenEntity::class, App::class, InternalData::class, UpdatesEntity::class,
        AppDetails::class,
        PolicyConfig::class,
        ManagedApp::class,
        MessageData::class, ReceivedMessageStatus::class,
        SetupSettings::class,
        ManagedActivities::class,
        UpdatesHistoryEntity::class,
        AppConfigFromRemote::class,
        AppInProcess::class,
        RuntimeAppStatus::class,
        NotifiedMetaApp::class,
        ReviewReqApp::class,
    ],
    version = 41,
    exportSchema = true
)
/**
 * Room applies whatever conversions PelmerioConverters declares to entity fields and DAO
 * parameters.
 */
@TypeConverters(PelmerioConverters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates each accessor; each returns a DAO bound to this database instance.
     */
    abstract fun appConfigDao(): AppConfigDao
    abstract fun userDao(): UserDao
    abstract fun appDetailsDao(): AppDetailsDao
    abstract fun appsDao(): AppsDao
    abstract fun policyConfigDao(): PolicyConfigDao
    abstract fun managedAppsDao(): ManagedAppsDao
    abstract fun cloudMessagesDao(): CloudMessagesDao
    abstract fun setupSettingsDao(): SetupSettingsDao
    abstract fun managedActivitiesDao(): ManagedActivitiesDao
    abstract fun updatesHistoryDao(): UpdatesHistoryDao
    abstract fun appUpdatesDao(): AppUpdatesDao
    abstract fun appInProcessDao(): AppInProcessDao
    abstract fun runtimeAppStatusDao(): RuntimeAppStatusDao
    abstract fun notifiedMetaAppsDao(): NotifiedMetaAppsDao
    abstract fun reviewReqAppsDao(): ReviewReqAppsDao

    companion object {
        /**
         * Volatile makes the instance stored by the building thread visible to other threads that
         * read it outside the lock in invoke. It must stay declared above the repository fields,
         * or its null initializer would run after them and drop the built instance.
         */
        @Volatile
        var instance: AppDatabase? = null

        val LOCK = Any()

        /**
         * This is a double-checked lookup. The outer read skips the lock once the database exists.
         * The inner read stops a thread that waited on LOCK from building a second instance.
         * Example: two threads arrive with instance null and both pass the outer check. The first
         * builds and stores the database; the second then sees it inside the lock and returns it.
         */
        operator fun invoke(context: Context) = instance ?: synchronized(LOCK) {
            instance ?: buildDatabase(context).also {
                instance = it
            }
        }

        /**
         * applicationContext keeps the singleton from holding an Activity or Service alive. Room
         * opens the file lazily, so creation, seeding and migrations run on the first real query.
         * If the file's version has no path through these migrations to 41, opening throws,
         * because no destructive fallback is set.
         */
        private fun buildDatabase(context: Context) = Room.databaseBuilder(
            context.applicationContext,
            AppDatabase::class.java, "pelmerio-database.db")
            .addMigrations(*arrayOf<Migration>(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11,
                MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15,
                MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19,
                MIGRATION_19_20, MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23,
                MIGRATION_23_24, MIGRATION_24_25, MIGRATION_25_26, MIGRATION_26_27,
                MIGRATION_27_28, MIGRATION_28_29, MIGRATION_29_30, MIGRATION_30_31,
                MIGRATION_31_32, MIGRATION_32_33, MIGRATION_33_34, MIGRATION_34_35,
                MIGRATION_35_36, MIGRATION_36_37, MIGRATION_37_38, MIGRATION_38_39,
                MIGRATION_39_40, MIGRATION_40_41
            ))
            .addCallback(SeedDefaults)
            .build()

        /**
         * These fields must be declared above the repository fields. Companion properties
         * initialize in source order, and the repository initializers call buildDatabase, which
         * reads every MIGRATION_ field; a field not yet set would be null in the array. The third
         * argument is a branch id, not a version: 2→3 runs VersionMigration branch 21, and 38→39
         * runs TableMigration branch 1.
         */
        val MIGRATION_1_2 = VersionMigration(1, 2, 0)
        val MIGRATION_2_3 = VersionMigration(2, 3, 21)
        val MIGRATION_3_4 = TableMigration(3, 4, 0)
        val MIGRATION_4_5 = TableMigration(4, 5, 4)
        val MIGRATION_5_6 = TableMigration(5, 6, 5)
        val MIGRATION_6_7 = TableMigration(6, 7, 6)
        val MIGRATION_7_8 = TableMigration(7, 8, 7)
        val MIGRATION_8_9 = TableMigration(8, 9, 8)
        val MIGRATION_9_10 = TableMigration(9, 10, 9)
        val MIGRATION_10_11 = VersionMigration(10, 11, 1)
        val MIGRATION_11_12 = VersionMigration(11, 12, 2)
        val MIGRATION_12_13 = VersionMigration(12, 13, 3)
        val MIGRATION_13_14 = VersionMigration(13, 14, 4)
        val MIGRATION_14_15 = VersionMigration(14, 15, 5)
        val MIGRATION_15_16 = VersionMigration(15, 16, 6)
        val MIGRATION_16_17 = VersionMigration(16, 17, 7)
        val MIGRATION_17_18 = VersionMigration(17, 18, 8)
        val MIGRATION_18_19 = VersionMigration(18, 19, 9)
        val MIGRATION_19_20 = VersionMigration(19, 20, 10)
        val MIGRATION_20_21 = VersionMigration(20, 21, 11)
        val MIGRATION_21_22 = VersionMigration(21, 22, 12)
        val MIGRATION_22_23 = VersionMigration(22, 23, 13)
        val MIGRATION_23_24 = VersionMigration(23, 24, 14)
        val MIGRATION_24_25 = VersionMigration(24, 25, 15)
        val MIGRATION_25_26 = VersionMigration(25, 26, 16)
        val MIGRATION_26_27 = VersionMigration(26, 27, 17)
        val MIGRATION_27_28 = VersionMigration(27, 28, 18)
        val MIGRATION_28_29 = VersionMigration(28, 29, 19)
        val MIGRATION_29_30 = VersionMigration(29, 30, 20)
        val MIGRATION_30_31 = VersionMigration(30, 31, 22)
        val MIGRATION_31_32 = VersionMigration(31, 32, 23)
        val MIGRATION_32_33 = VersionMigration(32, 33, 24)
        val MIGRATION_33_34 = VersionMigration(33, 34, 25)
        val MIGRATION_34_35 = VersionMigration(34, 35, 26)
        val MIGRATION_35_36 = VersionMigration(35, 36, 27)
        val MIGRATION_36_37 = VersionMigration(36, 37, 28)
        val MIGRATION_37_38 = VersionMigration(37, 38, 29)
        val MIGRATION_38_39 = TableMigration(38, 39, 1)
        val MIGRATION_39_40 = TableMigration(39, 40, 2)
        val MIGRATION_40_41 = TableMigration(40, 41, 3)

        /**
         * Each repository is built once, when the companion is first touched. PelmerioApp.instance
         * must already be set by then, and that first access builds the Room instance on the
         * calling thread.
         */
        val appConfigRepository = AppConfigRepository(invoke(PelmerioApp.instance.applicationContext).appConfigDao())
        /**
         * After the first repository, each invoke call returns the cached instance, so all
         * repositories share one database.
         */
        val usersRepository = UsersRepository(invoke(PelmerioApp.instance.applicationContext).userDao())
        val appDetailsRepository = AppDetailsRepository(invoke(PelmerioApp.instance.applicationContext).appDetailsDao())
        val appUpdatesRepository = AppUpdatesRepository(invoke(PelmerioApp.instance.applicationContext).appUpdatesDao())
        val appsRepository = AppsRepository(invoke(PelmerioApp.instance.applicationContext).appsDao())
        val policyConfigRepository = PolicyConfigRepository(invoke(PelmerioApp.instance.applicationContext).policyConfigDao())
        val managedAppsRepository = ManagedAppsRepository(invoke(PelmerioApp.instance.applicationContext).managedAppsDao())
        val cloudMessagesRepository = CloudMessagesRepository(invoke(PelmerioApp.instance.applicationContext).cloudMessagesDao())
        val setupSettingsRepository = SetupSettingsRepository(invoke(PelmerioApp.instance.applicationContext).setupSettingsDao())
        val managedActivitiesRepository = ManagedActivitiesRepository(invoke(PelmerioApp.instance.applicationContext).managedActivitiesDao())
        val updatesHistoryRepository = UpdatesHistoryRepository(invoke(PelmerioApp.instance.applicationContext).updatesHistoryDao())
        val appInProcessRepository = AppInProcessRepository(invoke(PelmerioApp.instance.applicationContext).appInProcessDao())
        val runtimeAppStatusRepository = RuntimeAppStatusRepository(invoke(PelmerioApp.instance.applicationContext).runtimeAppStatusDao())
        val notifiedMetaAppsRepository = NotifiedMetaAppsRepository(invoke(PelmerioApp.instance.applicationContext).notifiedMetaAppsDao())
        val reviewReqAppsRepository = ReviewReqAppsRepository(invoke(PelmerioApp.instance.applicationContext).reviewReqAppsDao())
    }
}

/** A fresh database holds the defaults the start reads: app details, setup settings and an empty app config row. */
private object SeedDefaults : RoomDatabase.Callback() {
    /**
     * Room calls this only when it creates the file and its tables, never on upgrade, so a
     * database that reaches version 41 through migrations gets none of these rows from here.
     */
    override fun onCreate(db: SupportSQLiteDatabase) {
        // Column names are literal strings, so renaming an entity field means changing the
        // matching string here too; a mismatch makes the INSERT fail on first creation.
        val d = Preferences.defaultAppDetails
        db.insertRow("AppDetails", "androidID" to d.androidID, "versionCode" to d.versionCode, "instanceID" to d.instanceID,
            "fireID" to d.fireID, "uKey" to d.uKey, "pKey" to d.pKey, "tKey" to d.tKey, "dKey" to d.dKey, "sKey" to d.sKey,
            "btKey" to d.btKey, "isMdm" to d.isMdm, "build_type" to d.build_type, "deviceInfo" to d.deviceInfo,
            "vpnAlwaysOn" to d.vpnAlwaysOn, "deviceFunctionMode" to d.deviceFunctionMode)
        val s = Preferences.defaultSetupSettings
        db.insertRow("SetupSettings", "id" to s.id, "init_login" to s.init_login, "privacy_policy" to s.privacy_policy,
            "device_admin" to s.device_admin, "internal_api" to s.internal_api, "location" to s.location,
            "setup_complete" to s.setup_complete, "extra_perm_calls" to s.extra_perm_calls)
        // Only id is set, so every other AppConfigFromRemote column takes its table default.
        db.insertRow("AppConfigFromRemote", "id" to 0)
    }

    /**
     * Builds a parameterised INSERT: column names go into the SQL text and values are bound.
     * Example: insertRow("AppConfigFromRemote", "id" to 0) produces INSERT INTO
     * AppConfigFromRemote (id) VALUES (?) with bind array [0].
     */
    private fun SupportSQLiteDatabase.insertRow(table: String, vararg row: Pair<String, Any?>) = execSQL(
        "INSERT INTO $table (${row.joinToString { it.first }}) VALUES (${row.joinToString { "?" }})", row.map { it.second }.toTypedArray())
}
