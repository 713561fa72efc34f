/*
 * Lists the actions the apps manager screen can raise: three argument-free signals as singleton
 * objects, and three classes carrying filter text or a package name with a flag. The classes
 * hand-write equality, hashing and toString over every field, so actions built from equal values
 * compare equal.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

sealed class AppsManagerScreenActions {

    /**
     * As data objects these are single instances with generated equals and toString, and each
     * signal carries no data.
     */
    data object TabChanged : AppsManagerScreenActions()
    data object SheetAction : AppsManagerScreenActions()
    data object FABAction : AppsManagerScreenActions()

    class FilterTextUpdated(
        val filterText: String
    ) : AppsManagerScreenActions() {
        override fun toString(): String {
            return "FilterTextUpdated(filterText=$filterText)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is FilterTextUpdated) return false

            // Comparison is exact and case-sensitive, so "Maps" and "maps" are different actions.
            if (filterText != other.filterText) return false

            return true
        }

        override fun hashCode(): Int {
            return filterText.hashCode()
        }
    }

    class AppItemSelected(
        val packageName: String,
        val isReqAccess: Boolean
    ) : AppsManagerScreenActions() {
        override fun toString(): String {
            return "AppItemSelected(packageName=$packageName, isReqAccess=$isReqAccess)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is AppItemSelected) return false

            if (packageName != other.packageName) return false
            if (isReqAccess != other.isReqAccess) return false

            return true
        }

        override fun hashCode(): Int {
            var result = packageName.hashCode()
            // Boolean hashes to 1231 for true and 1237 for false, so the same package with the two
            // flag values gives hashes that differ by 6.
            result = 31 * result + isReqAccess.hashCode()
            return result
        }
    }


    class AppItemEnable(
        val packageName: String,
        val isSystemApp: Boolean
    ) : AppsManagerScreenActions() {
        override fun toString(): String {
            return "AppItemEnable(packageName=$packageName, isSystemApp=$isSystemApp)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is AppItemEnable) return false

            if (packageName != other.packageName) return false
            // Both fields must match, so the same package with a different system-app flag is a
            // distinct action.
            if (isSystemApp != other.isSystemApp) return false

            return true
        }

        override fun hashCode(): Int {
            var result = packageName.hashCode()
            result = 31 * result + isSystemApp.hashCode()
            return result
        }
    }
}
