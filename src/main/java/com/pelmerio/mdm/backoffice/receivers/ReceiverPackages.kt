/*
 * Reacts to package install, removal and replacement broadcasts for a device-management client and
 * keeps its app table, package restrictions and policy in step with them. onReceive returns early
 * unless setup and credential registration are both recorded in GlobalSharedPreferences. Otherwise
 * it passes the package name, the intent and this receiver to ReceiverPackagesOnReceive on an IO
 * coroutine. handleReceivedIntent branches on the action: after this client's own update it resets
 * state, restarts services and reconciles disabled apps; a fresh install is recorded, disabled,
 * and then ruled on by the server; a removal hides the app or drops its row.
 * handleMetaAppsSituation separately notifies about fresh installs that are missing from the
 * meta-apps list.
 */
package com.pelmerio.mdm.backoffice.receivers

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.RingtoneManager
import androidx.work.WorkManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.CertificatesHandler
import com.pelmerio.mdm.backoffice.DetectCurrentAppService
import com.pelmerio.mdm.backoffice.enums.AppStatus
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.PackageAction
import com.pelmerio.mdm.backoffice.enums.PackageType
import com.pelmerio.mdm.backoffice.objects.AppActionResponse
import com.pelmerio.mdm.backoffice.services.Core
import com.pelmerio.mdm.backoffice.services.isAccessibilityServiceEnabled
import com.pelmerio.mdm.backoffice.setAcEnforcementCoercingState
import com.pelmerio.mdm.backoffice.workers.AppsManager
import com.pelmerio.mdm.backoffice.workers.HeartbeatManager
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.backoffice.workers.NotificationsManager
import com.pelmerio.mdm.backoffice.workers.PolicyManager
import com.pelmerio.mdm.backoffice.workers.addAppsToTable
import com.pelmerio.mdm.backoffice.workers.changeAppStatus
import com.pelmerio.mdm.backoffice.workers.makeExpeditedWorkRequest
import com.pelmerio.mdm.backoffice.workers.removeAppFromTable
import com.pelmerio.mdm.backoffice.workers.ReviewReqAppWorker
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.AppInProcess
import com.pelmerio.mdm.db.entities.ManagedApp
import com.pelmerio.mdm.db.entities.UpdatesHistoryEntity
import com.pelmerio.mdm.meshimer.R
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.pelmerio.mdm.backoffice.detectWhatsappMediaFoldersLookup
import kotlin.random.Random
import org.koin.java.KoinJavaComponent.inject
import com.pelmerio.mdm.network.tasks.AppActions
import com.pelmerio.mdm.network.tasks.GetConfig

/**
 * Its Koin-injected fields, declared at the end of the class, resolve lazily on first access, so
 * each handler path only pulls the collaborators it uses.
 */
class ReceiverPackages : BroadcastReceiver() {

    /**
     * Decides whether a freshly added package should raise a user notification or, for a listed
     * meta app, be removed from the pending review requests. Updates, non-launchable system apps
     * and non-ADDED actions return without doing anything.
     */
    internal suspend fun handleMetaAppsSituation(
        context: Context,
        intent: Intent,
        receivedAppPackageName: String,
        metaApps: List<String>?
    ) {
        // Only a list that is exactly ["false"] switches the feature off; ["false", "com.x"] still
        // goes on to the checks below.
        if (metaApps != null && metaApps.size == 1 && metaApps.contains("false")) {
            LLog.D(LLog.GetLogCategory(), "[-RRA-] Meta Apps disabled by `=false`")
            return
        }
        val resources = PelmerioApp.getInstance().applicationContext.resources
        // REMOVED and REPLACED broadcasts are ignored here, so the notification is only considered
        // for installs.
        if (intent.action != Intent.ACTION_PACKAGE_ADDED) {
            return
        }

        // system apps without a launcher entry never get a notification
        val appInfo = context.packageManager
            .getInstalledApplications(PackageManager.GET_META_DATA)
            .firstOrNull { it.packageName == receivedAppPackageName }
        // Needs both the system flag and no launch intent; a package missing from the installed
        // list leaves appInfo null and is treated as an ordinary app.
        val isNonUiSystemApp = appInfo != null
                && (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                && context.packageManager.getLaunchIntentForPackage(appInfo.packageName) == null

        // EXTRA_REPLACING is true when an ADDED broadcast comes from an update, which must not
        // re-notify.
        if (isNonUiSystemApp || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            if (isNonUiSystemApp) {
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-RRA-] Package $receivedAppPackageName belongs to an non-UI Sys app -> no notification will be triggered"
                )
            } else {
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-RRA-] Package $receivedAppPackageName is an update -> no notification will be triggered"
                )
            }
            return
        }

        // A null list means no app counts as a meta app, so every fresh install is notified.
        if (metaApps == null || !metaApps.contains(receivedAppPackageName)) {
            LLog.D(LLog.GetLogCategory(), "[-RRA-] Trigger notification for $receivedAppPackageName")
            // A random id keeps separate installs from usually overwriting one another's
            // notification.
            val notificationId = Random.nextInt()
            val notification = NotificationsManager.createNotification(
                channelId = "com.pelmerio.notification.GENERIC",
                title = resources.getString(R.string.meta_app_new_install_notification_title),
                message = resources.getString(R.string.meta_app_new_install_notification_message),
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                isAutoCancel = true,
                dismissable = false,
                group = "com.pelmerio.mdm.NEW_APP_GROUP"
            )
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(notificationId, notification)
            return
        }

        // a meta app needs no review: drop its pending request and resend the remaining ones
        val reviewReqAppsRepository = AppDatabase.reviewReqAppsRepository
        // The review queue is only rewritten when this package actually had a pending request.
        if (reviewReqAppsRepository.checkAppIsRequestedForReview(receivedAppPackageName)) {
            LLog.D(LLog.GetLogCategory(), "[-RRA-] $receivedAppPackageName found in meta-apps -> remove from review")
            reviewReqAppsRepository.deleteByPackageName(receivedAppPackageName)
            // The worker restarts with the payload that remains after the deletion, so the server
            // gets the updated set without this app.
            ReviewReqAppWorker.start(reviewReqAppsRepository.getAllAppsForReviewForPayload())
        }
    }

    /**
     * Central dispatcher for one package broadcast. isTagged and appEntry describe a hide or show
     * request in progress, and isScheduledForLaterUpdate suppresses the policy worker on a 404 app
     * action.
     */
    internal suspend fun handleReceivedIntent(
        context: Context,
        receivedAppPackageName: String,
        isReplacing: Boolean,
        intent: Intent,
        isTagged: Boolean,
        appEntry: AppInProcess?,
        isScheduledForLaterUpdate: Boolean
    ) {
        // This return comes before the when, so an intent with EXTRA_REPLACING set never reaches
        // any branch; the ADDED branch therefore only sees fresh installs.
        if(isReplacing || intent.action == Intent.ACTION_PACKAGE_REPLACED) {

            LLog.D(
                LLog.GetLogCategory(),
                "[-AppActions-] Package Trigger : $receivedAppPackageName was updated to a new version. No action will be taken (not even apply policy without update)"
            )
            return
        }
        when (intent.action) {
            // Runs after this client's own APK has been replaced and rebuilds its runtime state.
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                LLog.E(LLog.GetLogCategory(), "[MDM-UPDATE] Filter updated")
                NotificationsManager.createNotificationChannels()
                // commit writes the removal synchronously before the later apply call.
                GlobalSharedPreferences.edit.remove("UPDATE_VERSION").commit()
                GlobalSharedPreferences.apply()

                val workManager = WorkManager.getInstance(PelmerioApp.getInstance().applicationContext)
                // Every job is cancelled first, and the policy request and heartbeat are scheduled
                // again further down; that order keeps the new jobs from being cancelled too.
                workManager.cancelAllWork()

                // Knox activation only runs for untagged intents.
                if (!isTagged) {
                    helper.activateKnox()
                }

                // reinitialise proxy forwarder server
                try {
                    LLog.D(LLog.GetLogCategory(),"[MDM-UPDATE] Restarting proxy forwarder")
                    // A null proxy throws from requireNotNull and lands in the catch, so the
                    // update flow still goes on to activateCore.
                    val httpProxy = requireNotNull(Core().httpProxy) { "Required value was null." }
                    httpProxy.stop()
                } catch (e : Exception) {
                    LLog.E(LLog.GetLogCategory(), "[MDM-UPDATE] Illegal exception received: httpProxy is null")
                }
                // Restarts the core service after the old proxy has been stopped.
                helper.activateCore()

                // create appropriate insert into history table
                AppDatabase.updatesHistoryRepository
                    .insertRecord(UpdatesHistoryEntity(true, "NEW_APK", helper.getCurrentDateAndTime(), null))

                // manage old disabled apps
                manageOldDisabledApps()

                // if no internet apply the cached policy, otherwise refresh config and policy
                if(!NetworkManager.isDeviceConnected()) {
                    LLog.E(LLog.GetLogCategory(),"[MDM-UPDATE] No internet connection. Applying cached policy!")
                    // The flag is cleared before a new PolicyManager is created, so one refresh
                    // request produces only one new instance.
                    if (PolicyManager.instance == null || PolicyManager.needsRefresh) {
                        PolicyManager.needsRefresh = false
                        PolicyManager.instance = PolicyManager()
                    }
                    (PolicyManager.instance ?: PolicyManager()).applyConfig()
                } else {
                    LLog.D(LLog.GetLogCategory(),"[MDM-UPDATE] Retrieving latest application config")
                    // The online path fetches the client configuration and then enqueues an
                    // expedited policy request, replacing the cached-policy path above.
                    val task = GetConfig(10)
                    task.retrieveMDMClientConfiguration("mdm_update", false)

                    // UTILISE WORKER
                    LLog.D(LLog.GetLogCategory(),"[MDM-UPDATE] Retrieving latest filtering policy")
                    val updateWorkManager = WorkManager.getInstance(PelmerioApp.getInstance().applicationContext)
                    updateWorkManager.enqueue(
                        makeExpeditedWorkRequest(
                            "mdm_update"
                        )
                    )
                }

                // nextInt(120) yields 0 to 119, which spreads the heartbeat start across devices.
                heartBeat.initScheduler(java.util.Random().nextInt(120).toLong())
                CertificatesHandler.instance.getAvailableCertificates()

                // The package manager lookup runs on the IO dispatcher.
                val shouldCheckDcas = withContext(Dispatchers.IO) {
                    isPackageInstalled(PelmerioApp.getInstance().packageManager, "com.whatsapp")
                }
                if(shouldCheckDcas) {
                    LLog.D(LLog.GetLogCategory(),"[MDM-UPDATE] [DCAS] Should shutdown DCAS if active")
                    // preventFlag only decides whether the coercion and notification below happen;
                    // the DCAS checks are logged either way.
                    val preventFlag = PelmerioApp.getInstance().stopDCASOnMDMUpdate()
                    val appContext = PelmerioApp.getInstance().applicationContext
                    val isServiceEnabled = isAccessibilityServiceEnabled(appContext)
                    val isServiceRunning = DetectCurrentAppService.instance != null
                    LLog.D(LLog.GetLogCategory(),"[MDM-UPDATE] [DCAS] test1=${isServiceEnabled} test2=${isServiceRunning}")

                    // Either signal is enough: the accessibility service being enabled in
                    // settings, or a live service instance.
                    if(isServiceEnabled || isServiceRunning){
                        LLog.W(LLog.GetLogCategory(),"[MDM-UPDATE] [DCAS] Notify to restart and disable Whatsapp ${if (preventFlag) "should take place" else "not needed"}")
                        if(preventFlag) {
                            // The coercion flag is set before the restart notification is posted.
                            setAcEnforcementCoercingState("disable_whatsapp", true)

                            // The same id, 1000, is used to build and to post the notification, so
                            // repeated updates replace it instead of stacking.
                            val notification = NotificationsManager.createDefaultNotificationForChannelId(
                                "com.pelmerio.notification.ALERT",
                                1000,
                                PelmerioApp.getInstance()!!.applicationContext.resources.getString(R.string.please_restart_wapp_title),
                                PelmerioApp.getInstance()!!.applicationContext.resources.getString(R.string.please_restart_wapp_content),
                            )
                            // Nothing is posted when notification creation returns null.
                            notification?.let {
                                (PelmerioApp.getInstance()!!.applicationContext.getSystemService(
                                    Context.NOTIFICATION_SERVICE
                                ) as NotificationManager).notify(1000, it)
                            }
                        }
                    }
                }
                val prefs = GlobalSharedPreferences
                // The flag is cleared before the launch so the UI restart happens once per update.
                if(prefs.getBoolean("NEED_RESTART", false)) {
                    LLog.D(LLog.GetLogCategory(),"[MDM-UPDATE] Should restart the UI")

                    prefs.put("NEED_RESTART", false)
                    prefs.apply()
                    val appCtx = PelmerioApp.getInstance().applicationContext
                    // The client launches its own launcher activity through the application
                    // context.
                    val launchIntent = appCtx.packageManager.getLaunchIntentForPackage(appCtx.packageName)
                    appCtx.startActivity(launchIntent)
                }
            }
            // Handles a fresh install; replaced packages have already returned above.
            Intent.ACTION_PACKAGE_ADDED -> {

                // if requested to show a package again we just unhide it from launcher
                // but no app or other actions should be taken as we need the app to remain with the same payload or status
                if(isTagged && appEntry != null && appEntry.actionName ==Intent.ACTION_PACKAGE_ADDED) {
                    // The status change is awaited on IO before returning, unlike the hide path in
                    // REMOVED.
                    withContext(Dispatchers.IO) {
                        appsMan.changeAppStatus(receivedAppPackageName, AppStatus.ENABLED.status)
                    }
                    LLog.D(
                        LLog.GetLogCategory(),
                        "Package Trigger : $receivedAppPackageName was requested to SHOW -> stop here"
                    )
                    return
                }


                // on PelmerioStore installation, it is triggered the AppStore launch
                // if  the com.pelmerio.store has ben added, then the AppStore has to start by itself
                if(receivedAppPackageName == "com.pelmerio.mdm.store"){
                    // Start Pelmerio Store automatically after successful installation and activation
                    val startPelmerioStore = context
                        .packageManager
                        ?.getLaunchIntentForPackage("com.pelmerio.mdm.store")
                    // NEW_TASK is required to start an activity from a non-activity context, and
                    // CLEAR_TASK starts the store on a fresh task.
                    startPelmerioStore?.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                    // Both outcomes return, so the store package never reaches the table insert or
                    // the restriction steps below.
                    if (startPelmerioStore != null) {
                        LLog.D(LLog.GetLogCategory(),"Attempt to start AppStore")
                        try {
                            PelmerioApp.getInstance()!!.applicationContext.startActivity(startPelmerioStore)
                        } catch (e: ActivityNotFoundException) {
                            LLog.E(LLog.GetLogCategory(), "Error starting the App Store")
                        }
                        return
                    }
                    LLog.D(LLog.GetLogCategory(),"No starting intent for Store")
                    return
                }


                // Both WhatsApp variants trigger the media folder lookup.
                if(receivedAppPackageName == "com.whatsapp" || receivedAppPackageName == "com.whatsapp.w4b") {
                    val result = detectWhatsappMediaFoldersLookup()

                    LLog.I(LLog.GetLogCategory(), "[-WMD-] Finished ${if (result.isSuccess) "SUCCESSFULLY" else "WITH ERROR"} -> ${result.getOrNull()}")

                    // On success the Core service is stopped and then activated again via helper,
                    // so it restarts after the lookup.
                    if(result.isSuccess) {
                        PelmerioApp.getInstance()?.applicationContext?.stopService(
                            Intent(
                                PelmerioApp.getInstance()?.applicationContext,
                                Core::class.java
                            )
                        )
                        helper.activateCore()
                    }
                }

                // A failed insert is only logged; the app is still disabled and ruled on below.
                var addSucc = false
                try {
                    appsMan.addAppsToTable(receivedAppPackageName)
                    addSucc = true
                } catch(e: Exception) {
                    LLog.E(LLog.GetLogCategory(), "Error while adding new app to db", e)
                }

                if(!addSucc) {
                    LLog.E(LLog.GetLogCategory(), "Error while adding new app to db")
                }

                // WE NEED TO SEE WHAT MANAGEMENT MODE WE ARE RUNNING
                val appMode = withContext(Dispatchers.IO) {
                    // The mode is only logged; it does not change the path taken.
                    AppDatabaseHelper.getFunctionType()
                }

                LLog.D(LLog.GetLogCategory(),"New app installed: ${receivedAppPackageName} -> mdm function mode: ${appMode}")
                // COMPUTE RULES FOR APP WITHOUT TRYING TO RETRIEVE ACTION FROM ENTERPRISE
                // determine whether the new package is a user or a system app
                val isUserApp: Boolean? = try {
                    PelmerioApp.getInstance()!!.applicationContext.packageManager!!.getPackageInfo(receivedAppPackageName, 0).applicationInfo
                        ?.let { info -> (info.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
                } catch (ex: PackageManager.NameNotFoundException) {
                    null
                }
                // Anything not proven to be a user app is sent as a system app; for example, a
                // NameNotFoundException gives null and then APP_TYPE_SYSTEM.
                val packType: PackageType = if (isUserApp != null) {
                    if (isUserApp) PackageType.APP_TYPE_USER else PackageType.APP_TYPE_SYSTEM
                } else {
                    PackageType.APP_TYPE_SYSTEM
                }

                // One list is reused: first for the disable entry, then cleared, then for the
                // allow entry if the server sends one.
                val actionAllowed = mutableListOf<ManagedApp>()
                // we need this for storing just recent action for overwriting the application policy
                actionAllowed.clear()
                actionAllowed.add(
                    ManagedApp(
                        receivedAppPackageName,
                        false
                    )
                )
                // The new app is disabled before any network call, so every early return below
                // leaves it disabled.
                PelmerioApp.getInstance()?.restrictionsManager?.setPackageState(actionAllowed, null)

                withContext(Dispatchers.IO) {
                    // The database mirrors the restriction so later reconciliation sees the same
                    // state.
                    AppDatabase.managedAppsRepository.updateWithPackageNames(actionAllowed)
                }
                actionAllowed.clear()


                // CHECK FOR DEFAULT INTERNET CONNECTION BECAUSE APP THAT IS ABOUT TO ARRIVE COULD BE SECURITY RISK
                if(!NetworkManager.isDeviceConnected()) {
                    LLog.E(LLog.GetLogCategory(), "[-AppActions-] No internet connection. Unable to perform action for $receivedAppPackageName. App will remain disabled until further notice")

                    // Offline installs stay disabled, and no retry is scheduled here.
                    return
                }


                // CHECK FOR APP ACTION
                val appActionTask = AppActions()
                // Asks the server for the install rule, giving the user/system classification from
                // above.
                val actionObject = appActionTask.retrieveAppAction(receivedAppPackageName, PackageAction.INSTALL, packType)

                when(actionObject) {
                    is AppActionResponse.SuccessWithData -> {
                        // If rule == 1, app is allowed
                        if (actionObject.appManagement.rule == 1) {
                            // The allow entry uses the apk name from the response, not
                            // receivedAppPackageName.
                            actionAllowed.add(
                                ManagedApp(
                                    actionObject.appManagement.apk,
                                    true
                                )
                            )
                            PelmerioApp.getInstance()?.restrictionsManager?.setPackageState(
                                actionAllowed,
                                null
                            )
                            withContext(Dispatchers.IO) {
                                AppDatabase.managedAppsRepository
                                    .updateWithPackageNames(actionAllowed)
                            }
                            LLog.D(
                                LLog.GetLogCategory(),
                                "[-AppActions-] App ${actionObject.appManagement.apk} allowed due to ALLOW rule."
                            )
                        } else {
                            LLog.D(
                                LLog.GetLogCategory(),
                                "[-AppActions-] No action required as the rule blocks the app."
                            )
                        }
                    }
                    is AppActionResponse.Failure -> {
                        LLog.E(LLog.GetLogCategory(), "[-AppActions-] Failed to retrieve app action for $receivedAppPackageName with error code: ${actionObject.errorCode} - ${actionObject.errorMessage}")

                        // trigger update policy worker unless the update is scheduled for later
                        if(actionObject.errorCode == 404) {
                            // A pending later update suppresses the immediate expedited policy
                            // run.
                            if(!isScheduledForLaterUpdate) {
                                val workManager = WorkManager.getInstance(PelmerioApp.getInstance()!!.applicationContext)
                                workManager.enqueue(
                                    makeExpeditedWorkRequest("new_package_installed")
                                )
                            } else {
                                LLog.I(LLog.GetLogCategory(), "[-AppActions-] [dUP] Will NOT run UP ... delayed")
                            }
                        }
                    }
                    else -> {
                        // Any other response type leaves the app disabled.
                        LLog.D(LLog.GetLogCategory(), "[-AppActions-] Received unexpected result type, no action taken.")
                    }
                }
            }
            // Handles an uninstall, or a hide that reports as a removal.
            Intent.ACTION_PACKAGE_REMOVED -> {
                // A tagged hide request only flips the status to HIDDEN and keeps the row.
                if(isTagged && appEntry != null && appEntry.actionName == Intent.ACTION_PACKAGE_REMOVED) {
                    // Launched on the application scope without waiting, so the log and return
                    // happen before the status is written.
                    PelmerioApp.getInstance().applicationScope.launch(Dispatchers.IO) {
                        appsMan.changeAppStatus(receivedAppPackageName, AppStatus.HIDDEN.status)
                    }
                    LLog.D(
                        LLog.GetLogCategory(),
                        "Package Trigger : $receivedAppPackageName was requested to HIDE -> stop here"
                    )
                    return
                }
                PelmerioApp.getInstance().applicationScope.launch(Dispatchers.IO){
                    // A package that is still installed (hidden) keeps its row as HIDDEN; one that
                    // is really gone is removed from the table.
                    if (isPackageInstalled(context.packageManager, receivedAppPackageName)) {
                        appsMan.changeAppStatus(receivedAppPackageName, AppStatus.HIDDEN.status)
                    } else {
                        appsMan.removeAppFromTable(receivedAppPackageName)
                    }
                }
            }
        }
    }

    /**
     * Reconciles disabled apps after a client update. Rows present in the local table but absent
     * from the enterprise disabled list are deleted from the table and then pushed back to the
     * restrictions manager.
     */
    suspend fun manageOldDisabledApps() {
        LLog.D(LLog.GetLogCategory(), "[MDM-UPDATE] Restoring old disabled apps")

        // get all disabled apps from db
        val disabledApps = AppDatabase.managedAppsRepository.listOfManagedApps.firstOrNull() ?: listOf()

        // get all disabled apps from enterprise
        val disabledAppsFromEnterprise = PelmerioApp.getInstance()?.restrictionsManager?.getAllDisabledApps()?.firstOrNull() ?: listOf()

        // compare disabled from enterprise with disabled from local database in order to identify differences
        val enterpriseNotDb = disabledAppsFromEnterprise.filter { appsFromEnterprise ->
            disabledApps.all { appsFromLocalDatabase ->
                appsFromEnterprise.packageName != appsFromLocalDatabase.packageName
            }
        }

        // compare disabled from local database with disabled from enterprise in order to identify differences
        val dbNotEnterprise = disabledApps.filter { appsFromLocalDatabase ->
            disabledAppsFromEnterprise.all { appsFromEnterprise ->
                appsFromLocalDatabase.packageName != appsFromEnterprise.packageName
            }
        }

        // Any package containing "pelmerio" in any case is excluded from restoring; for example,
        // com.pelmerio.mdm.store is skipped.
        val dbNotEnterpriseShallowWithoutSfw = dbNotEnterprise.filter { it -> !it.packageName.contains(Regex("pelmerio", RegexOption.IGNORE_CASE)) }
        // create clones in order to separate memory
        val dbNotEnterpriseDeepNoSfw = dbNotEnterpriseShallowWithoutSfw.map { it -> it.copy() }
        // The client's own package name is added only to the delete list, so its row is removed
        // even though it is never restored.
        val dbNotEnterpriseDeepNoSfwPackages = dbNotEnterpriseDeepNoSfw.map { it -> it.packageName } + PelmerioApp.getInstance().packageName

        try {
            // A failed delete is logged, and the restrictions below are still applied.
            AppDatabase.managedAppsRepository.deleteMultipleWithPackageNamesInTrans(dbNotEnterpriseDeepNoSfwPackages)
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[MDM-UPDATE] Error while removing from DB old disabled apps", e)
        }

        // disable apps from enterprise
        PelmerioApp.getInstance()?.restrictionsManager?.setPackageInstallState(dbNotEnterpriseDeepNoSfw)
        // The install state and the package state are both set from the copied rows, using
        // whatever state each row holds.
        PelmerioApp.getInstance()?.restrictionsManager?.setPackageState(dbNotEnterpriseDeepNoSfw, null)

        LLog.D(LLog.GetLogCategory(), "[MDM-UPDATE] Finished restoring old disabled apps")
    }

    /**
     * Entry point for package broadcasts; it does no work until setup is complete and credentials
     * are registered.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (!GlobalSharedPreferences.getBoolean("SETUP_COMPLETE", false)
            || !GlobalSharedPreferences.getBoolean("CREDENTIALS_REGISTERED", false)) {
            LLog.E(LLog.GetLogCategory(), "Application not set up or user not logged in!")
            return
        }

        LLog.D(LLog.GetLogCategory(), "[META-A] RECEIVING PACKAGE !!!")

        // For a package: URI the scheme-specific part is the package name; an intent with no data
        // yields the string "null".
        val receivedAppPackageName = intent.data?.encodedSchemeSpecificPart.toString()
        val isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
        LLog.W(LLog.GetLogCategory(), "Package Trigger -> action: ${intent.action} with replacing: $isReplacing - packageName: ${receivedAppPackageName}" )

        // The work runs on GlobalScope, so it is not bound to onReceive returning.
        GlobalScope.launch(Dispatchers.IO) {
            ReceiverPackagesOnReceive(receivedAppPackageName, this@ReceiverPackages,context, intent, isReplacing).run()
        }
    }

    /**
     * Used for Knox and core activation and for the timestamp in the history record.
     */
    val helper: Helper by inject(Helper::class.java)
    /**
     * Provides the table writes: add, status change and removal.
     */
    private val appsMan: AppsManager by inject(AppsManager::class.java)
    /**
     * Used only to restart the heartbeat scheduler after a client update.
     */
    private val heartBeat: HeartbeatManager by inject(HeartbeatManager::class.java)
}

/** Whether the package manager still knows the package (a hidden app is still installed). */
private fun isPackageInstalled(pm: PackageManager, packageName: String) =
    try { pm.getPackageInfo(packageName, 0); true } catch (e: PackageManager.NameNotFoundException) { false }
