/*
 * Room DAOs for the app's tables. Most reads return a Flow that re-emits whenever the queried
 * table changes; writes and one-shot reads are suspend functions. The Cursor queries run on the
 * calling thread and leave closing to the caller. CloudMessagesDao is an abstract class so that it
 * can hold transaction methods with bodies, which join its inserts and deletes; several DAOs here
 * declare no methods.
 */
package com.pelmerio.mdm.db.daos

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.google.firebase.messaging.RemoteMessage
import com.pelmerio.mdm.db.entities.App
import com.pelmerio.mdm.db.entities.AppConfigFromRemote
import com.pelmerio.mdm.db.entities.AppDetails
import com.pelmerio.mdm.db.entities.AppInProcess
import com.pelmerio.mdm.db.entities.CloudReceivedMessage
import com.pelmerio.mdm.db.entities.ManagedApp
import com.pelmerio.mdm.db.entities.MessageData
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.db.entities.ReceivedMessageStatus
import com.pelmerio.mdm.db.entities.ReviewReqApp
import com.pelmerio.mdm.db.entities.RuntimeAppStatus
import com.pelmerio.mdm.db.entities.SetupSettings
import com.pelmerio.mdm.db.entities.UpdatesHistoryEntity
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID

// Single-row tables (app config, setup settings, runtime status) are written with REPLACE on a fixed id.

@Dao
interface AppConfigDao {
    /**
     * Under the single-row rule this returns that row; with no ORDER BY, which row comes first is
     * not fixed if more than one is ever stored.
     */
    @Query("SELECT * FROM AppConfigFromRemote LIMIT 1") fun getAppConfig(): Flow<AppConfigFromRemote>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(config: AppConfigFromRemote)
    /**
     * Reads main_host and main_port from every row into a Cursor, which the caller must close.
     */
    @Query("SELECT main_host, main_port FROM AppConfigFromRemote") fun GetMainHostAndPort(): Cursor
}

@Dao
interface UserDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(user: UserDetailsEntity)
    /**
     * account_type 2 selects the filtering users, while 1 selects the admin that getAdminUserInfo
     * returns as a Cursor.
     */
    @Query("SELECT * FROM UserDetailsEntity WHERE account_type = 2") fun getFilteringUsers(): Flow<List<UserDetailsEntity>>
    @Query("SELECT * FROM UserDetailsEntity WHERE account_type = 1") fun getAdminUserInfo(): Cursor
}

@Dao
interface AppDetailsDao {
    /**
     * Ordering by id descending returns the row with the highest id.
     */
    @Query("SELECT * FROM AppDetails ORDER BY id DESC LIMIT 1") fun get(): Flow<AppDetails>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(details: AppDetails)
}

@Dao
interface AppsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(app: App)
    @Query("DELETE FROM Apps WHERE packageName = :packageName") suspend fun deleteByPackageName(packageName: String)
    /**
     * Updating a package with no row in Apps changes nothing and raises no error.
     */
    @Query("UPDATE Apps SET packageState = :status WHERE packageName = :packageName") suspend fun updateStatus(packageName: String, status: Boolean)
}

@Dao
interface PolicyConfigDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(config: PolicyConfig)
    /** Every new policy object gets a new id, so the newest row is the current policy. */
    @Query("SELECT * FROM PolicyConfig ORDER BY id DESC LIMIT 1") fun getPolicyConfig(): Flow<PolicyConfig?>
}

@Dao
interface ManagedAppsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertMultiple(apps: List<ManagedApp>)
    @Update suspend fun updateMultiple(apps: List<ManagedApp>)
    /**
     * packageState 0 is the same condition that getBlockedApps uses to pick packages.
     */
    @Query("SELECT * FROM ManagedApps WHERE packageState = 0") fun listManagedApps(): Flow<List<ManagedApp>>
    @Query("SELECT * FROM ManagedApps") fun getInstalledApps(): Flow<List<ManagedApp>>
    @Query("SELECT * FROM Apps WHERE packageName IN (SELECT packageName FROM ManagedApps WHERE packageState = 0)")
    fun getBlockedApps(): Flow<List<App>>
    /**
     * Returns how many rows were deleted, so 0 when none of the packages were stored.
     */
    @Query("DELETE FROM ManagedApps WHERE packageName IN (:packages)") suspend fun deleteWithPackageNames(packages: List<String>): Int
    @Query("DELETE FROM ManagedApps") suspend fun deleteAll()
}

@Dao
abstract class CloudMessagesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun insert(message: MessageData)
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun insert(status: ReceivedMessageStatus)
    /**
     * The LEFT JOIN keeps messages that have no status row (any action other than "msg"), and for
     * those isRead and isExpanded come back null. The newest sent message comes first.
     */
    @Query("SELECT m.id, m.body AS messageText, m.type AS messageType, m.sendTimestamp, m.priority, s.isRead, s.isExpanded FROM MessageData m LEFT JOIN ReceivedMessageStatus s ON s.id = m.id ORDER BY m.sendTimestamp DESC")
    abstract fun getMessagesThread(): Flow<List<CloudReceivedMessage>>
    /**
     * In SQLite, LIMIT -1 means no limit, so OFFSET skips the newest limit rows and returns the
     * ids of all older ones. For example, 53 messages with limit 50 yield the 3 oldest ids.
     */
    @Query("\n        SELECT id\n        FROM MessageData\n        ORDER BY sendTimestamp DESC\n        LIMIT -1 OFFSET :limit\n    ")
    abstract suspend fun getExcessMessageIds(limit: Int): List<String>
    @Query("DELETE FROM MessageData WHERE id = :id") abstract suspend fun deleteMessage(id: String)
    @Query("DELETE FROM ReceivedMessageStatus WHERE id = :id") abstract suspend fun deleteStatus(id: String)
    /**
     * This changes only an existing status row, so a message that never got one stays without it.
     */
    @Query("UPDATE ReceivedMessageStatus SET isRead = :isRead, isExpanded = :isExpanded WHERE id = :id")
    abstract suspend fun updateStatus(isRead: Boolean, isExpanded: Boolean, id: String)

    /**
     * Runs as one transaction, so the message row and its status row are stored together or not at
     * all.
     */
    @Transaction
    open suspend fun insertRemoteMessage(remoteMessage: RemoteMessage) {
        // Extract data from RemoteMessage
        val messageId = remoteMessage.messageId
            ?: UUID.randomUUID().toString()
        // A message without an "action" key is stored as "nothing", so it never gets a status row.
        val action = remoteMessage.data["action"] ?: "nothing"
        val messageType = remoteMessage.messageType
        // HIGH is stored as 1, NORMAL as 2, and any other priority as 0.
        val priority = when (remoteMessage.priority) {
            RemoteMessage.PRIORITY_HIGH -> 1
            RemoteMessage.PRIORITY_NORMAL -> 2
            else -> 0
        }
        val from = remoteMessage.from
        val senderId = remoteMessage.senderId
        // sentTime is epoch milliseconds, turned into local time using the device's current zone.
        val sentTime = remoteMessage.sentTime.let {
            LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault())
        }

        // Create MessageData entity
        val messageData = MessageData(
            messageId,
            messageType,
            priority,
            from,
            senderId,
            sentTime,
            remoteMessage.ttl,
            action,
            remoteMessage.data["body"]
        )

        // The message row is inserted before the status row that reuses its messageId.
        insert(messageData)

        // If action is "msg", create and insert ReceivedMessageStatus
        if (action == "msg") {
            // The status time is when this device stored the message, not sentTime.
            val receivedMessageStatus = ReceivedMessageStatus(
                messageId,
                LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(System.currentTimeMillis()),
                    ZoneId.systemDefault()
                )
            )
            // REPLACE also overwrites an existing status row for a repeated id, so its read and
            // expanded state starts over.
            insert(receivedMessageStatus)
        }
    }

    /** Deletes every message (and its status) past the newest [limit]; returns how many went. */
    @Transaction
    open suspend fun purgeExcessMessagesAndStatuses(limit: Int = 50): Int {
        // The ids are collected before any delete, so the deletions cannot shift the offset that
        // chose them.
        val excessMessageIds = getExcessMessageIds(limit)
        for (id in excessMessageIds) {
            deleteMessage(id)
            // A message without a status row deletes nothing here, which is harmless.
            deleteStatus(id)
        }
        return excessMessageIds.size
    }
}

@Dao
interface SetupSettingsDao {
    /**
     * Emits null while no settings row exists.
     */
    @Query("SELECT * FROM SetupSettings LIMIT 1") fun get(): Flow<SetupSettings?>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(settings: SetupSettings)
}

@Dao
interface ManagedActivitiesDao

@Dao
interface UpdatesHistoryDao {
    /**
     * Without a conflict strategy Room aborts, so inserting a record whose primary key is already
     * stored throws.
     */
    @Insert suspend fun insert(record: UpdatesHistoryEntity)
    @Query("SELECT * FROM UpdatesHistoryEntity") fun getAll(): Flow<List<UpdatesHistoryEntity>>
    /**
     * Emits the record of that type with the highest id, or null when that type has none.
     */
    @Query("SELECT * FROM UpdatesHistoryEntity WHERE updatetype = :type ORDER BY id DESC LIMIT 1")
    fun getLatest(type: String): Flow<UpdatesHistoryEntity?>
}

@Dao
interface AppUpdatesDao

@Dao
interface AppInProcessDao {
    /**
     * Returns null when the package has no entry in progress.
     */
    @Query("SELECT * FROM AppInProcess WHERE packageName = :packageName LIMIT 1") suspend fun getPackageInProcess(packageName: String): AppInProcess?
    @Query("SELECT * FROM AppInProcess") suspend fun inProcessApps(): List<AppInProcess>
    @Query("DELETE FROM AppInProcess WHERE packageName = :packageName") suspend fun removeAppInProcessEntryByPackageName(packageName: String)
    /**
     * REPLACE overwrites any row that has the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAppInProcessEntry(app: AppInProcess)
}

@Dao
interface RuntimeAppStatusDao {
    /**
     * Emits null until a status row has been stored.
     */
    @Query("SELECT * FROM RuntimeAppStatus LIMIT 1") fun getCurrentAppStatus(): Flow<RuntimeAppStatus?>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(status: RuntimeAppStatus)
}

@Dao
interface NotifiedMetaAppsDao

@Dao
interface ReviewReqAppsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(app: ReviewReqApp)
    /**
     * EXISTS gives 0 or 1, which Room maps to false or true. A null packageName never equals
     * anything in SQL, so it yields false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM ReviewReqApps WHERE packageName = :packageName)")
    fun checkAppIsRequestedForReview(packageName: String?): Flow<Boolean>
    /**
     * Only package names are returned, with the most recently stamped one first.
     */
    @Query("SELECT packageName FROM ReviewReqApps ORDER BY timestamp DESC") fun getAllAppsForReviewForPayload(): Flow<List<String>>
    @Query("DELETE FROM ReviewReqApps WHERE packageName = :packageName") suspend fun deleteByPackageName(packageName: String)
}
