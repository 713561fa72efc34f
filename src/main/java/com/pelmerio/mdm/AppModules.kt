/*
 * Wires the app's Koin dependency graph: single instances of helper and worker classes, three view
 * models, a scoped download manager that carries a Basic auth header, and two device-management
 * managers under named qualifiers. startKoinBlock installs all four modules with an empty logger,
 * so Koin must start with it before anything here is resolved.
 */
package com.pelmerio.mdm

import android.util.Base64
import com.lge.mdm.LGMDMManager
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.workers.AppsManager
import com.pelmerio.mdm.backoffice.workers.HeartbeatManager
import com.pelmerio.mdm.backoffice.workers.LocationManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.network.NetworkDownloadManger
import com.pelmerio.mdm.ui.screens.PelmerioActivityViewModel
import com.pelmerio.mdm.ui.screens.dashboard.DashboardViewModel
import com.pelmerio.mdm.ui.viewmodel.DashboardFragmentDevInfoViewModel
import com.samsung.android.knox.EnterpriseDeviceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.KoinApplication
import org.koin.core.logger.EmptyLogger
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appModule = module {

    single { Helper() }
    single { AppsManager() }
    single { LocationManager() }
    single { HeartbeatManager() }

    viewModel { DashboardViewModel()}
    viewModel { PelmerioActivityViewModel()}
    viewModel { DashboardFragmentDevInfoViewModel() }
}

val networkDownloadManagerModule = module {

    scope(named("networkDownloader")) {
        scoped {

            // Credentials of the filtering user, read once when the scope creates the manager
            val creds = runBlocking {
                withContext(Dispatchers.IO) {
                    AppDatabase.usersRepository.getFilteringUser().first()
                }
            }
            val auth = "${creds.username}:${creds.password}"
            // NO_WRAP keeps the output on one line, since a line break would break the header; for
            // example "a:b" encodes to "YTpi", giving "Basic YTpi".
            val encodedAuth = Base64.encode(auth.toByteArray(), Base64.NO_WRAP)
            val authHeader = "Basic ${String(encodedAuth)}"
            NetworkDownloadManger(authHeader)
        }
    }
}

val kModule = module {

    // Callers must ask for this instance by the same qualifier name.
    single(named("kModule")) { EnterpriseDeviceManager.getInstance(PelmerioApp.applicationContext()) }
}

val lModule = module {

    single(named("lModule")) { LGMDMManager.getInstance() }
}



val startKoinBlock: KoinApplication.() -> Unit = {
    logger(EmptyLogger())
    modules(listOf(appModule, networkDownloadManagerModule, kModule, lModule))
}
