package com.pelmerio.mdm.ui

import com.pelmerio.mdm.backoffice.enums.PackageType.APP_TYPE_SYSTEM
import com.pelmerio.mdm.backoffice.enums.PackageType.APP_TYPE_USER
import com.pelmerio.mdm.db.entities.AppState
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppListItemEntry
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsManagerFilterOptions
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsOrder
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsSort
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.GenericDataState
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.filterBlockedApps
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Apps manager list rules: search, listed packages only, user before system groups, order and sort. */
@RunWith(RobolectricTestRunner::class)
class AppsManagerTest {
    @org.junit.After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val apps = listOf(
        AppState("com.b.mail", APP_TYPE_USER, "Amail"), AppState("com.a.chat", APP_TYPE_USER, "Chat"),
        AppState("com.c.maps", APP_TYPE_USER, "Maps"), AppState("android.sys", APP_TYPE_SYSTEM, "System UI")
    )
    private val listed = listOf("com.b.mail", "com.a.chat", "android.sys")

    private fun rows(term: String, options: AppsManagerFilterOptions) =
        ((filterBlockedApps(term, apps, listed, options) as GenericDataState.HaveData).payload as List<*>).map {
            if (it is AppListItemEntry.Header) "#${it.type}" else (it as AppListItemEntry.AppListEntry).appWithState.app.packageName
        }

    @Test
    fun sortsListedAppsWithinUserThenSystemGroups() {
        val byName = listOf("#1", "com.b.mail", "com.a.chat", "#100", "android.sys")
        val byPackage = listOf("#1", "com.a.chat", "com.b.mail", "#100", "android.sys")
        assertEquals(byName, rows(" ", AppsManagerFilterOptions()))
        assertEquals(byPackage, rows("", AppsManagerFilterOptions(sort = AppsSort.DESCENDING)))
        assertEquals(byPackage, rows("", AppsManagerFilterOptions(order = AppsOrder.PACKAGE_NAME)))
        assertEquals(byName, rows("", AppsManagerFilterOptions(order = AppsOrder.PACKAGE_NAME, sort = AppsSort.DESCENDING)))
    }

    @Test
    fun searchMatchesPackageOrAppNameAndEmptyResultIsNoData() {
        assertEquals(listOf("#1", "com.b.mail"), rows("AMAIL", AppsManagerFilterOptions()))
        assertEquals(listOf("#100", "android.sys"), rows("android", AppsManagerFilterOptions()))
        assertEquals(GenericDataState.NoDataAvailable, filterBlockedApps("maps", apps, listed, AppsManagerFilterOptions()))
    }
}
