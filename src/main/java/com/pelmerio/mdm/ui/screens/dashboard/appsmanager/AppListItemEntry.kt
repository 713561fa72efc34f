/*
 * Models app list rows as a closed set of two kinds: a header keyed by a nullable type, and an app
 * row with its state, an optional icon and a meta-apps flag. Each kind hand-writes value equality
 * and hashing over all of its fields.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import android.graphics.drawable.Drawable
import com.pelmerio.mdm.db.entities.AppWithState

sealed class AppListItemEntry {
    class Header(
        val type: Int?
    ) : AppListItemEntry() {
        override fun toString(): String {
            return "Header(type=$type)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is Header) return false

            if (type != other.type) return false

            return true
        }

        override fun hashCode(): Int {
            // Kotlin's nullable hashCode gives 0 for a null type, so Header(null) hashes to 0 and
            // Header(3) hashes to 3.
            return type.hashCode()
        }
    }

    class AppListEntry(
        val appWithState: AppWithState,
        val icon: Drawable?,
        val isInMetaApps: Boolean
    ) : AppListItemEntry() {
        override fun toString(): String {
            return "AppListEntry(appWithState=$appWithState, icon=$icon, isInMetaApps=$isInMetaApps)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is AppListEntry) return false

            if (appWithState != other.appWithState) return false
            if (icon != other.icon) return false
            if (isInMetaApps != other.isInMetaApps) return false

            return true
        }

        override fun hashCode(): Int {
            var result = appWithState.hashCode()
            // A null icon adds 0, so for a given app state the hash then depends only on the flag.
            result = 31 * result + (icon?.hashCode() ?: 0)
            result = 31 * result + isInMetaApps.hashCode()
            return result
        }
    }
}
