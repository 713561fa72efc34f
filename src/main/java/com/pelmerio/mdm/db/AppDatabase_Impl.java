/*
 * Room database implementation that gives out one lazily created object per DAO accessor. It also
 * declares the tables Room tracks, builds the SQLite open helper, and reports that no auto
 * migrations, migration specs or type converters are required. Each accessor follows the same
 * double-checked pattern: a lock-free read of a volatile field, then a block synchronized on this
 * database that checks again, builds the object and stores it. Most of these objects are given
 * this database in their constructor or in a field. Room calls createOpenHelper and
 * createInvalidationTracker itself while it sets up the database.
 */
package com.pelmerio.mdm.db;

import android.content.Context;

import androidx.appcompat.widget.TooltipPopup;
import androidx.collection.internal.Lock;
import androidx.compose.ui.node.UiApplier;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper$Configuration;
import androidx.work.impl.AutoMigration_19_20;
import androidx.work.impl.OperationImpl;
import androidx.work.impl.StartStopTokens;
import androidx.work.impl.WorkDatabase_Impl$1;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.model.WorkSpecDao_Impl$2;

import com.pelmerio.mdm.db.daos.AppsDaoProvider;
import com.pelmerio.mdm.db.daos.AppsDaoSupplier;
import com.pelmerio.mdm.db.daos.PolicyConfigDaoProvider;
import com.pelmerio.mdm.db.daos.ReviewReqAppsDeletePackageQuery;
import com.zendesk.logger.Logger$Java;
import com.zendesk.util.FileUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.time.DurationKt;

import kotlinx.coroutines.flow.SharingConfig;

import okhttp3.Dispatcher;
import okhttp3.FormBody$Builder;
import okhttp3.MultipartBody$Builder;

import org.koin.core.Koin;

import retrofit2.Retrofit;
import retrofit2.Retrofit$Builder;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Each cache field is volatile, so once another thread has stored an object, a thread on the
     * unsynchronized fast path sees it fully built; null means not yet created.
     */
    public volatile SimpleSQLiteQuery _appConfigDao;
    public volatile OperationImpl _appDetailsDao;
    public volatile Dispatcher _appInProcessDao;
    public volatile Retrofit$Builder _appsDao;
    public volatile TooltipPopup _cloudMessagesDao;
    public volatile MultipartBody$Builder _managedActivitiesDao;
    public volatile Retrofit _managedAppsDao;
    public volatile Lock _notifiedMetaAppsDao;
    public volatile UiApplier _policyConfigDao;
    public volatile Koin _reviewReqAppsDao;
    public volatile StartStopTokens _runtimeAppStatusDao;
    public volatile WorkLauncherImpl _setupSettingsDao;
    public volatile AutoMigration_19_20 _updatesDao;
    public volatile SharingConfig _updatesHistoryDao;
    public volatile FormBody$Builder _userDetailsDao;

    /**
     * Returns the cached object, creating it at most once; every accessor below has this same
     * shape, so the notes here apply to them all.
     */
    @Override
    public final AutoMigration_19_20 appUpdatesDao() {
        AutoMigration_19_20 autoMigration_19_20;
        // Fast path: this class never resets a cache field to null, so once it is set no lock is
        // needed.
        if (this._updatesDao != null) {
            return this._updatesDao;
        }
        // Locks the database instance itself, so creation in every accessor is serialized against
        // all the others, not just against calls to this one.
        synchronized (this) {
            // Checks again inside the lock: two threads may both have seen null above, and without
            // this check the second would overwrite the first thread's object.
            if (this._updatesDao == null) {
                AutoMigration_19_20 autoMigration_19_202 = new AutoMigration_19_20(1);
                new AppsDaoProvider(this, 17, false);
                this._updatesDao = autoMigration_19_202;
            }
            // Reads the field while still holding the lock, so the caller gets whichever object
            // was stored, whichever thread created it.
            autoMigration_19_20 = this._updatesDao;
        }
        return autoMigration_19_20;
    }

    @Override
    public final UiApplier policyConfigDao() {
        UiApplier uiApplier;
        if (this._policyConfigDao != null) {
            return this._policyConfigDao;
        }
        synchronized (this) {
            if (this._policyConfigDao == null) {
                UiApplier uiApplier2 = new UiApplier();
                uiApplier2.current = new Logger$Java();
                uiApplier2.root = this;
                uiApplier2.stack = new PolicyConfigDaoProvider(uiApplier2, this, 0);
                // Stored only after current, root and stack are set, so a thread on the fast path
                // never sees a partly wired object.
                this._policyConfigDao = uiApplier2;
            }
            uiApplier = this._policyConfigDao;
        }
        return uiApplier;
    }

    @Override
    public final StartStopTokens runtimeAppStatusDao() {
        StartStopTokens startStopTokens;
        if (this._runtimeAppStatusDao != null) {
            return this._runtimeAppStatusDao;
        }
        synchronized (this) {
            if (this._runtimeAppStatusDao == null) {
                // Built straight from the database with nothing else to wire, so it can be stored
                // as soon as it is constructed.
                this._runtimeAppStatusDao = new StartStopTokens(this);
            }
            startStopTokens = this._runtimeAppStatusDao;
        }
        return startStopTokens;
    }

    @Override
    public final Lock notifiedMetaAppsDao() {
        Lock lock;
        if (this._notifiedMetaAppsDao != null) {
            return this._notifiedMetaAppsDao;
        }
        synchronized (this) {
            if (this._notifiedMetaAppsDao == null) {
                Lock lock2 = new Lock(1);
                new AppsDaoProvider(this, 13, false);
                new ReviewReqAppsDeletePackageQuery(this, 1);
                this._notifiedMetaAppsDao = lock2;
            }
            lock = this._notifiedMetaAppsDao;
        }
        return lock;
    }

    @Override
    public final Koin reviewReqAppsDao() {
        Koin koin;
        if (this._reviewReqAppsDao != null) {
            return this._reviewReqAppsDao;
        }
        synchronized (this) {
            if (this._reviewReqAppsDao == null) {
                this._reviewReqAppsDao = new Koin(this);
            }
            koin = this._reviewReqAppsDao;
        }
        return koin;
    }

    @Override
    public final SharingConfig updatesHistoryDao() {
        SharingConfig sharingConfig;
        if (this._updatesHistoryDao != null) {
            return this._updatesHistoryDao;
        }
        synchronized (this) {
            if (this._updatesHistoryDao == null) {
                SharingConfig sharingConfig2 = new SharingConfig();
                sharingConfig2.upstream = this;
                sharingConfig2.context = new AppsDaoProvider(this, 18);
                this._updatesHistoryDao = sharingConfig2;
            }
            sharingConfig = this._updatesHistoryDao;
        }
        return sharingConfig;
    }

    @Override
    public final TooltipPopup cloudMessagesDao() {
        TooltipPopup tooltipPopup;
        if (this._cloudMessagesDao != null) {
            return this._cloudMessagesDao;
        }
        synchronized (this) {
            if (this._cloudMessagesDao == null) {
                this._cloudMessagesDao = new TooltipPopup(this);
            }
            tooltipPopup = this._cloudMessagesDao;
        }
        return tooltipPopup;
    }

    @Override
    public final FormBody$Builder userDao() {
        FormBody$Builder userSession;
        if (this._userDetailsDao != null) {
            return this._userDetailsDao;
        }
        synchronized (this) {
            if (this._userDetailsDao == null) {
                this._userDetailsDao = new FormBody$Builder(this);
            }
            userSession = this._userDetailsDao;
        }
        return userSession;
    }

    @Override
    public final Retrofit$Builder appsDao() {
        Retrofit$Builder appsDaoImpl;
        if (this._appsDao != null) {
            return this._appsDao;
        }
        synchronized (this) {
            if (this._appsDao == null) {
                this._appsDao = new Retrofit$Builder(this);
            }
            appsDaoImpl = this._appsDao;
        }
        return appsDaoImpl;
    }

    @Override
    public final OperationImpl appDetailsDao() {
        OperationImpl operationImpl;
        if (this._appDetailsDao != null) {
            return this._appDetailsDao;
        }
        synchronized (this) {
            if (this._appDetailsDao == null) {
                OperationImpl operationImpl2 = new OperationImpl(0);
                operationImpl2.mOperationState = this;
                operationImpl2.mOperationFuture = new AppsDaoProvider(this, 9);
                this._appDetailsDao = operationImpl2;
            }
            operationImpl = this._appDetailsDao;
        }
        return operationImpl;
    }

    @Override
    public final SimpleSQLiteQuery appConfigDao() {
        SimpleSQLiteQuery setupSettingsDaoImpl;
        if (this._appConfigDao != null) {
            return this._appConfigDao;
        }
        synchronized (this) {
            if (this._appConfigDao == null) {
                // Created empty, then query and bindArgs are assigned; both must be set before the
                // field is written at the end of this block.
                SimpleSQLiteQuery appConfigDaoImpl = new SimpleSQLiteQuery();
                appConfigDaoImpl.query = this;
                appConfigDaoImpl.bindArgs = new AppsDaoProvider(this, 8);
                this._appConfigDao = appConfigDaoImpl;
            }
            setupSettingsDaoImpl = this._appConfigDao;
        }
        return setupSettingsDaoImpl;
    }

    @Override
    public final WorkLauncherImpl setupSettingsDao() {
        WorkLauncherImpl workLauncherImpl;
        if (this._setupSettingsDao != null) {
            return this._setupSettingsDao;
        }
        synchronized (this) {
            if (this._setupSettingsDao == null) {
                WorkLauncherImpl workLauncherImpl2 = new WorkLauncherImpl();
                workLauncherImpl2.workTaskExecutor = new AppsDaoProvider(this, 16);
                workLauncherImpl2.processor = this;
                this._setupSettingsDao = workLauncherImpl2;
            }
            workLauncherImpl = this._setupSettingsDao;
        }
        return workLauncherImpl;
    }

    @Override
    public final Retrofit managedAppsDao() {
        Retrofit managedAppsDaoImpl;
        if (this._managedAppsDao != null) {
            return this._managedAppsDao;
        }
        synchronized (this) {
            if (this._managedAppsDao == null) {
                this._managedAppsDao = new Retrofit(this);
            }
            managedAppsDaoImpl = this._managedAppsDao;
        }
        return managedAppsDaoImpl;
    }

    @Override
    public final MultipartBody$Builder managedActivitiesDao() {
        MultipartBody$Builder activitiesDaoImpl;
        if (this._managedActivitiesDao != null) {
            return this._managedActivitiesDao;
        }
        synchronized (this) {
            if (this._managedActivitiesDao == null) {
                MultipartBody$Builder activitiesDaoImpl2 = new MultipartBody$Builder();
                activitiesDaoImpl2.boundary = this;
                activitiesDaoImpl2.type = new AppsDaoProvider(this, 11);
                activitiesDaoImpl2.parts = new AppsDaoSupplier(this, 27);
                this._managedActivitiesDao = activitiesDaoImpl2;
            }
            activitiesDaoImpl = this._managedActivitiesDao;
        }
        return activitiesDaoImpl;
    }

    @Override
    public final Dispatcher appInProcessDao() {
        Dispatcher appInProcessDaoImpl;
        if (this._appInProcessDao != null) {
            return this._appInProcessDao;
        }
        synchronized (this) {
            if (this._appInProcessDao == null) {
                Dispatcher appInProcessDaoImpl2 = new Dispatcher();
                appInProcessDaoImpl2.executorServiceOrNull = this;
                appInProcessDaoImpl2.readyAsyncCalls = new AppsDaoProvider(this, 10);
                new WorkSpecDao_Impl$2(this, 1);
                appInProcessDaoImpl2.runningAsyncCalls = new AppsDaoSupplier(this, 21);
                appInProcessDaoImpl2.runningSyncCalls = new AppsDaoSupplier(this, 22);
                this._appInProcessDao = appInProcessDaoImpl2;
            }
            appInProcessDaoImpl = this._appInProcessDao;
        }
        return appInProcessDaoImpl;
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // Names the 18 tables whose writes Room tracks so that observers of queries on them are
        // notified; the two empty maps mean no shadow tables and no views. A new entity table must
        // be listed here, or changes to it will not trigger invalidation.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "UserDetailsEntity", "AuthTokenEntity", "AppConfigFromRemote", "SetupSettings", "Apps", "AppDetails", "InternalData", "UpdatesEntity", "PolicyConfig", "ManagedApps", "ManagedActivities", "UpdatesHistoryEntity", "MessageData", "ReceivedMessageStatus", "AppInProcess", "RuntimeAppStatus", "NotifiedMetaApp", "ReviewReqApps");
    }

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Room compares the two hash strings with the identity hash stored in the database it
        // opens and refuses to open it on a mismatch.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new WorkDatabase_Impl$1(this), "b4ddfde8a9633e3d0157287a6526d442", "a60b6dacea210b306a07c464d279467e");
        Context context = databaseConfiguration.context;
        SupportSQLiteOpenHelper$Configuration configuration = new SupportSQLiteOpenHelper$Configuration(context, databaseConfiguration.name, roomOpenHelper, false, false);
        // The factory in the configuration decides which concrete helper is returned; this method
        // only supplies the context, the database name and the Room callback.
        return databaseConfiguration.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    public final List getAutoMigrations(LinkedHashMap linkedHashMap) {
        // Contributes no auto migrations: returns an empty fixed-size list and never reads the
        // spec map passed in.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        // Room needs no auto-migration spec objects from the builder; each call returns a new
        // mutable empty set.
        return new HashSet();
    }

    @Override
    public final Map getRequiredTypeConverters() {
        // Room reads this map as a class mapped to the type converter classes it needs. Every
        // entry here is an empty list, so none of these 17 classes asks the builder for a
        // converter.
        HashMap hashMap = new HashMap();
        hashMap.put(SimpleSQLiteQuery.class, Collections.emptyList());
        hashMap.put(WorkLauncherImpl.class, Collections.emptyList());
        hashMap.put(DurationKt.class, Collections.emptyList());
        hashMap.put(UiApplier.class, Collections.emptyList());
        hashMap.put(OperationImpl.class, Collections.emptyList());
        hashMap.put(AutoMigration_19_20.class, Collections.emptyList());
        hashMap.put(FormBody$Builder.class, Collections.emptyList());
        hashMap.put(FileUtils.class, Collections.emptyList());
        hashMap.put(Retrofit$Builder.class, Collections.emptyList());
        hashMap.put(Retrofit.class, Collections.emptyList());
        hashMap.put(MultipartBody$Builder.class, Collections.emptyList());
        hashMap.put(SharingConfig.class, Collections.emptyList());
        hashMap.put(TooltipPopup.class, Collections.emptyList());
        hashMap.put(Dispatcher.class, Collections.emptyList());
        hashMap.put(StartStopTokens.class, Collections.emptyList());
        hashMap.put(Lock.class, Collections.emptyList());
        hashMap.put(Koin.class, Collections.emptyList());
        return hashMap;
    }
}
