package com.pelmerio.mdm

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.pelmerio.mdm.backoffice.DetectCurrentAppService
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.handlers.GManager
import com.pelmerio.mdm.backoffice.handlers.KManager
import com.pelmerio.mdm.backoffice.handlers.LManager
import com.pelmerio.mdm.backoffice.handlers.RestrictionsManager
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.backoffice.workers.NotificationsManager
import com.pelmerio.mdm.db.AppDatabaseHelper
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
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

    /** Drops the download manager's Koin scope, so the next download builds one with the current credentials. */
    fun recreateNetDownloadManagerScope() { GlobalContext.get().getScopeOrNull("networkDownloading")?.close() }

    /** Before an update of the app: stops the accessibility service; true when it was running. */
    fun stopDCASOnMDMUpdate(): Boolean = DetectCurrentAppService.instance?.run { disableSelf(); true } ?: false

    override fun onCreate() {
        super.onCreate()
        instance = this
        GlobalSharedPreferences.initialize(this)
        startKoin {
            androidContext(this@PelmerioApp)
            startKoinBlock()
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
