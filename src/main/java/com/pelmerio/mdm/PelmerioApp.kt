package com.pelmerio.mdm

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.lge.mdm.LGMDMManager
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.handlers.GManager
import com.pelmerio.mdm.backoffice.handlers.KManager
import com.pelmerio.mdm.backoffice.handlers.LManager
import com.pelmerio.mdm.backoffice.handlers.RestrictionsManager
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.backoffice.workers.AppsManager
import com.pelmerio.mdm.backoffice.workers.LocationManager
import com.pelmerio.mdm.backoffice.workers.NotificationsManager
import com.pelmerio.mdm.ui.screens.PelmerioActivityViewModel
import com.pelmerio.mdm.ui.screens.dashboard.DashboardViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.samsung.android.knox.EnterpriseDeviceManager
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.logger.EmptyLogger
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.util.Locale

/**
 * The app's Application: it holds the instance every part of the app reaches and the scope for work
 * that outlives a screen.
 */
class PelmerioApp : Application() {

    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun applicationContext(): Context = applicationContext

    val helper: Helper by lazy { Helper(this) }

    /** The restrictions back end (Knox, device owner or LG), built by updateRestrictionManager. */
    var restrictionsManager: RestrictionsManager? = null

    /** Builds the back end the function type picks: 1 Knox, 2 LG, otherwise device owner. */
    suspend fun updateRestrictionManager() {
        restrictionsManager = RestrictionsManager(when (AppDatabaseHelper.getFunctionType()) {
            1 -> KManager()
            2 -> LManager()
            else -> GManager()
        })
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        GlobalSharedPreferences.initialize(this)
        // AppModules.kt's modules that build today (Helper, kModule, lModule); with AppModules.kt: startKoin { androidContext(this@PelmerioApp); startKoinBlock() }
        startKoin {
            androidContext(this@PelmerioApp)
            logger(EmptyLogger())
            modules(module {
                single { Helper() }
                single { AppsManager() }
                single { LocationManager() }
                viewModel { DashboardViewModel() }
                viewModel { PelmerioActivityViewModel() }
                single(named("kModule")) { EnterpriseDeviceManager.getInstance(applicationContext()) }
                single(named("lModule")) { LGMDMManager.getInstance() }
            })
        }
        DevAdminReceiver.prepare(this)
        applicationScope.launch { updateRestrictionManager() }
        // The app's own Firebase project ids are not in the sources: a local project, with Crashlytics collection off
        if (FirebaseApp.getApps(this).isEmpty())
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId("1:000000000000:android:0000000000000000").setProjectId("pelmerio-local").build())
        NotificationsManager.createNotificationChannels()
    }

    companion object {
        @get:JvmName("instance")
        lateinit var instance: PelmerioApp

        @JvmStatic
        fun getInstance(): PelmerioApp = instance

        fun applicationContext(): Context = instance.applicationContext

        val appContext: Context get() = instance.applicationContext

        /** Applies the chosen language to the app's resources. */
        fun updateConfig(language: String?, context: Context) {
            if (language.isNullOrEmpty()) return
            val locale = Locale.forLanguageTag(language)
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            @Suppress("DEPRECATION")
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
    }
}
