/*
 * Checks how the apps manager's view model filters and orders its blocked-apps list under
 * Robolectric. Setup makes the app device owner, stores three apps, marks all three as managed
 * with false, and builds a fresh view model, so each test starts from the same three blocked rows.
 * Each test changes the filter text or the filter options, then calls expect. expect polls the
 * view model's state until it matches or the tries run out, and then asserts.
 */
package com.pelmerio.mdm.ui

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.App
import com.pelmerio.mdm.db.entities.ManagedApp
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppListItemEntry
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsManagerFilterOptions
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsManagerViewModel
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsOrder
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsSort
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.GenericDataState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The apps manager's list rules as the screen drives them: the blocked tab's search by package or label (and an empty term again), order and sort. */
@RunWith(RobolectricTestRunner::class)
class AppsManagerTest {
    /**
     * Stops the global Koin context after each test so that the next test's application can start
     * its own.
     */
    @org.junit.After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private lateinit var vm: AppsManagerViewModel

    @Before fun blockThreeApps() = runBlocking {
        val app = PelmerioApp.instance
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, DevAdminReceiver::class.java))
        listOf(App("com.b.mail", "Amail", null, 1), App("com.a.chat", "Chat", null, 1), App("com.c.maps", "Maps", null, 1))
            .forEach { AppDatabase.appsRepository.insert(it) }
        // The false in each ManagedApp is what puts these three packages on the blocked list that
        // blocked() reads.
        AppDatabase.managedAppsRepository.insertMultipleManagedApps(listOf("com.b.mail", "com.a.chat", "com.c.maps").map { ManagedApp(it, false) })
        vm = AppsManagerViewModel()
    }

    /**
     * Returns the package names of the app rows when the state carries data, and returns the state
     * object itself otherwise. This lets one comparison in expect cover both a list and
     * NoDataAvailable. Entries of any other type are dropped by filterIsInstance.
     */
    private fun blocked(): Any = when (val s = vm.blockedApps.value) {
        is GenericDataState.HaveData -> (s.payload as List<*>).filterIsInstance<AppListItemEntry.AppListEntry>().map { it.appWithState.app.packageName }
        else -> s
    }

    private fun expect(rows: Any) {
        // Tries up to 100 times, sleeping 30 ms and draining the main looper between tries, so the
        // view model has about 3 s to settle. The loop itself never fails; only the assertion
        // below does.
        repeat(100) { if (blocked() != rows) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(rows, blocked())
    }

    @Test
    fun searchNarrowsTheBlockedListAndAnEmptyTermShowsItAll() {
        // The default options order by label ascending (Amail, Chat, Maps), which is why
        // com.b.mail comes first even though its package name is not the lowest.
        expect(listOf("com.b.mail", "com.a.chat", "com.c.maps"))
        // Upper-case MAPS still matches com.c.maps, so the search ignores case.
        vm.updateAppsListFilterString("MAPS")
        expect(listOf("com.c.maps"))
        vm.updateAppsListFilterString("amai") // its label, Amail
        expect(listOf("com.b.mail"))
        // A term with no match gives the NoDataAvailable state, not an empty list.
        vm.updateAppsListFilterString("nothing.here")
        expect(GenericDataState.NoDataAvailable)
        vm.updateAppsListFilterString("")
        expect(listOf("com.b.mail", "com.a.chat", "com.c.maps"))
    }

    @Test
    fun orderAndSortReorderTheBlockedList() {
        // Ordering by package name sorts on the package string, where a < b < c, and ignores the
        // labels.
        vm.updateAppsListFilterOptions(AppsManagerFilterOptions(order = AppsOrder.PACKAGE_NAME))
        expect(listOf("com.a.chat", "com.b.mail", "com.c.maps"))
        vm.updateAppsListFilterOptions(AppsManagerFilterOptions(order = AppsOrder.PACKAGE_NAME, sort = AppsSort.DESCENDING))
        expect(listOf("com.c.maps", "com.b.mail", "com.a.chat"))
        // With the default order and a descending sort, the label order is reversed: Maps, Chat,
        // Amail.
        vm.updateAppsListFilterOptions(AppsManagerFilterOptions(sort = AppsSort.DESCENDING))
        expect(listOf("com.c.maps", "com.a.chat", "com.b.mail"))
    }
}
