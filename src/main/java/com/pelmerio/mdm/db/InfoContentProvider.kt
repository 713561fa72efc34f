/*
 * A read-only content provider that serves three paths under one authority, picking the path by
 * its UriMatcher code. Each query opens a new AppDatabase. user_info and proxy_url_info return
 * cursors from DAOs, while url_info builds a single row from Helper settings and a
 * shared-preferences flag. query and getType throw IllegalArgumentException for any unmatched URI.
 * Insert, update and delete change nothing.
 */
package com.pelmerio.mdm.db

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import org.koin.android.ext.android.inject

class InfoContentProvider : ContentProvider() {
    /**
     * Koin resolves this lazily on first access, so only a url_info query touches it.
     */
    val helper: Helper by inject()

    /**
     * There is no setup here because the database is opened inside each query.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val code = uriMatcher.match(uri)
        // Before a context is attached, the query returns null instead of a cursor.
        val context = context ?: return null  // Return if context is null
        var cursor: Cursor? = null

        // Uses the application-wide context rather than the provider's own context.
        var appDatabase = AppDatabase(PelmerioApp.applicationContext())
        val userdao = appDatabase.userDao()
        val appConfig = appDatabase.appConfigDao()

        when (code) {
            1000 -> {
                cursor = userdao.getAdminUserInfo()
            }

            2000 -> {
                cursor = MatrixCursor(arrayOf("_id", "apps_repo_url", "filtering_state"))
                cursor.newRow()
                    .add("_id", "1")
                    .add("apps_repo_url", "https://${helper.getConfigServer()}:${helper.getConfigPort()}/pelmerio/api/android/catalog")
                    .add("filtering_state", try {
                        // The flag defaults to true when the key is absent. A stored value of a
                        // non-boolean type is rethrown as a Throwable, which propagates out of
                        // query.
                        GlobalSharedPreferences.getBoolean("IS_GLOBAL_PROXY_ENABLED", true)
                    } catch (e: ClassCastException) {
                        throw Throwable(
                            """
                    Exception while performing get from shared preferences
                    key: IS_GLOBAL_PROXY_ENABLED
                    default value: ${true}
                    exception: ${e.message}
                    ${e.stackTrace}
                """.trimIndent()
                        )
                    }.let { if (it) 1 else 0 })

            }

            2001 -> {
                cursor = appConfig.GetMainHostAndPort()
            }

            else -> {
                // Also reached for a NO_MATCH result, which is -1.
                throw IllegalArgumentException("Unknown URI: " + uri)
            }
        }

        // Set notification URI on the cursor
        cursor?.setNotificationUri(context.contentResolver, uri)
        // Clients can observe this URI and see changes whenever notifyChange is called for it.
        return cursor
    }

    /**
     * Returns a directory MIME type for each matched path, using the same codes as query.
     */
    override fun getType(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            1000 ->
                "vnd.android.cursor.dir/com.pelmerio.mdm.contentprovider.infoprovider/user_info"

            2000 ->
                "vnd.android.cursor.dir/com.pelmerio.mdm.contentprovider.infoprovider/url_info"

            2001 ->
                "vnd.android.cursor.dir/com.pelmerio.mdm.contentprovider.infoprovider/proxy_url_info"

            else -> throw IllegalArgumentException("Unknown URI: " + uri)
        }
    }

    /**
     * Delete always returns -1 and touches no data.
     */
    override fun delete(uri: Uri, s: String?, strings: Array<out String>?): Int {
        return -1
    }

    /**
     * Update always returns -1 and touches no data.
     */
    override fun update(
        uri: Uri,
        contentValues: ContentValues?,
        s: String?,
        strings: Array<out String>?,
    ): Int {
        return -1
    }

    /**
     * Insert never stores anything and always returns null.
     */
    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        return null
    }

    companion object {
        // Initialize UriMatcher
        @JvmField
        val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            // Code returned for each supported path
            addURI("com.pelmerio.mdm.contentprovider.infoprovider", "user_info", 1000)
            // These codes are shared by query and getType, so a new path needs a branch in both
            // methods.
            addURI("com.pelmerio.mdm.contentprovider.infoprovider", "url_info", 2000)
            addURI("com.pelmerio.mdm.contentprovider.infoprovider", "proxy_url_info", 2001)
        }
    }
}
