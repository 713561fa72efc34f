/*
 * Shows a device-information screen: Android and app versions, phone model, carrier and IP data,
 * Knox versions, sync times and the configured servers. onCreateView inflates the layout, checks
 * that each expected child view exists, and keeps the views in a DevInfoViews holder that
 * onDestroyView drops again. onViewCreated fills the fixed values at once, observes the view
 * model's LiveData for the changing ones, and starts two IO coroutines that write their results
 * back on the main thread. Taps on rows expand or collapse them; the flags live in the view model.
 * A five-tap gesture or the server button opens a bottom sheet, the update button fetches the
 * configuration again through AppManager, and isInstalled decides which server controls appear.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Update
import com.pelmerio.mdm.backoffice.enums.Brand
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.AppDetails
import com.pelmerio.mdm.network.tasks.GetConfig
import kotlinx.coroutines.flow.firstOrNull
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.ui.screens.base.BaseDashboardFragment
import com.pelmerio.mdm.ui.viewmodel.DashboardFragmentDevInfoViewModel
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Fragment whose views are only valid between onCreateView and onDestroyView, so every write to
 * them goes through _binding.
 */
class DashboardFragmentDevInfo : BaseDashboardFragment() {
    /**
     * Scoped to this fragment by viewModels(), so the expand flags and LiveData values it holds
     * outlive a recreated view.
     */
    val viewModelDevInfo: DashboardFragmentDevInfoViewModel by viewModels()
    /**
     * Resolved lazily from Koin on first use; updateCurrentServer reads the proxy and config
     * server names from it.
     */
    internal val helper: Helper by inject()
    /**
     * Resolved once, when the fragment is constructed, so PelmerioApp.instance must already exist.
     * The text does not follow a later locale change.
     */
    val never: String = PelmerioApp.instance.getString(R.string.never)
    var betaDialog: AlertDialog? = null
    /**
     * Set at the end of onCreateView and cleared in onDestroyView. The !! uses in onViewCreated
     * and updateCurrentServer rely on running inside that window, while callbacks that may fire
     * later use ?. instead.
     */
    private var _binding: DevInfoViews? = null

    /**
     * Builds the view by hand in the way a generated binding would. Every lookup throws on a
     * missing ID, so a layout that lacks an expected child fails here rather than later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val invLayout = inflater.inflate(R.layout.fragment_dashboard_dev_info, container, false)

        // The layout root must be a ScrollView; any other root type throws ClassCastException
        // here.
        val layoutDevInfo = invLayout as ScrollView

        // The guidelines, labels and lv_views are looked up only to assert that they exist; their
        // results are discarded.
        requireChildView<Guideline>(invLayout, R.id.guideline_bottom)
        requireChildView<Guideline>(invLayout, R.id.guideline_end)
        requireChildView<Guideline>(invLayout, R.id.guideline_start)
        requireChildView<Guideline>(invLayout, R.id.guideline_top)

        val layoutAndroidV = requireChildView<LinearLayout>(invLayout, R.id.layout_devinfo_androidv)
        val textAndroidVvalue = requireChildView<TextView>(layoutAndroidV, R.id.tv_android_version_value)

        val layoutAppV = requireChildView<LinearLayout>(invLayout, R.id.layout_devinfo_appv)
        val checkUpdateButton = requireChildView<Button>(layoutAppV, R.id.btn_dash_check_update)
        val imgAppVersionChange = requireChildView<AppCompatImageView>(layoutAppV, R.id.iv_appversion_change)
        val appVersionButtonLayout = requireChildView<LinearLayout>(layoutAppV, R.id.layout_appversion_btn)
        val textAppFunctionModeValue = requireChildView<TextView>(layoutAppV, R.id.tv_app_function_mode)
        requireChildView<TextView>(layoutAppV, R.id.tv_app_owner_enabled)
        val textAppVersionType = requireChildView<TextView>(layoutAppV, R.id.tv_app_version_type)
        val textAppVersionValue = requireChildView<TextView>(layoutAppV, R.id.tv_app_version_value)

        val layoutCarrier = requireChildView<LinearLayout>(invLayout, R.id.layout_devinfo_carrier)
        val imgDevInfoNetworkInfo = requireChildView<AppCompatImageView>(layoutCarrier, R.id.iv_devinfo_network_info)
        val layoutNetworkInfo = requireChildView<LinearLayout>(layoutCarrier, R.id.lv_devinfo_network_info)
        requireChildView<TextView>(layoutCarrier, R.id.tv_carrier)
        val textNetworkCarriervalue = requireChildView<TextView>(layoutCarrier, R.id.tv_carrier_value)
        requireChildView<TextView>(layoutCarrier, R.id.tv_ip)
        val textNetworkIPvalue = requireChildView<TextView>(layoutCarrier, R.id.tv_ip_value)
        requireChildView<TextView>(layoutCarrier, R.id.tv_ip_wifi)
        val textNetworkIPWifivalue = requireChildView<TextView>(layoutCarrier, R.id.tv_ip_wifi_value)
        requireChildView<TextView>(layoutCarrier, R.id.tv_wifi)
        val textNetworkWifivalue = requireChildView<TextView>(layoutCarrier, R.id.tv_wifi_value)

        val layoutDevInfoInstanceV = requireChildView<LinearLayout>(invLayout, R.id.layout_devinfo_instancev)
        val textPhoneIdValue = requireChildView<TextView>(layoutDevInfoInstanceV, R.id.tv_phone_id)

        val layoutKnox = requireChildView<LinearLayout>(invLayout, R.id.layout_devinfo_knoxv)
        val textKnoxApiValue = requireChildView<TextView>(layoutKnox, R.id.tv_knox_api_value)
        val textKnoxSdkValue = requireChildView<TextView>(layoutKnox, R.id.tv_knox_sdk_value)

        val layoutDevInfoPhoneM = requireChildView<LinearLayout>(invLayout, R.id.layout_devinfo_phonem)
        val textDevinfoPhoneModelvalue = requireChildView<TextView>(layoutDevInfoPhoneM, R.id.tv_phone_model_value)

        val layoutDevServer = requireChildView<LinearLayout>(invLayout, R.id.layout_devinfo_server)
        val imgDevInfoServerChange = requireChildView<AppCompatImageView>(layoutDevServer, R.id.iv_devinfo_server_change)
        val layoutBtnDashChangeServer = requireChildView<LinearLayout>(layoutDevServer, R.id.layout_btn_dash_change_server)
        val layoutBtnDashChangeServerAction = requireChildView<Button>(layoutDevServer, R.id.layout_btn_dash_change_server_action)
        val textCurrentServerValue = requireChildView<TextView>(layoutDevServer, R.id.tv_current_config_server_value)
        val textCurrentProxyServerValue = requireChildView<TextView>(layoutDevServer, R.id.tv_current_proxy_server_value)

        val layoutDevInfoSync = requireChildView<LinearLayout>(invLayout, R.id.layout_devinfo_sync)
        val imgDevInfoSyncStats = requireChildView<AppCompatImageView>(layoutDevInfoSync, R.id.iv_devinfo_sync)
        val layoutDevInfoSyncStats = requireChildView<LinearLayout>(layoutDevInfoSync, R.id.lv_devinfo_sync_stats)
        requireChildView<TextView>(layoutDevInfoSync, R.id.tv_apkupdate_status)
        val textSyncAPKValue = requireChildView<TextView>(layoutDevInfoSync, R.id.tv_apkupdate_value)
        requireChildView<TextView>(layoutDevInfoSync, R.id.tv_appconfig_status)
        val textSyncAppConfigValue = requireChildView<TextView>(layoutDevInfoSync, R.id.tv_appconfig_value)
        requireChildView<TextView>(layoutDevInfoSync, R.id.tv_policyconfig_status)
        val textSyncPolicyConfigValue = requireChildView<TextView>(layoutDevInfoSync, R.id.tv_policyconfig_value)
        requireChildView<LinearLayout>(invLayout, R.id.lv_views)

        // Only this holder keeps the views beyond this method, and nothing else in the file reads
        // the local variables.
        _binding = DevInfoViews(
            carrierValue = textNetworkCarriervalue,
            appVersionValue = textAppVersionValue,
            appVersionType = textAppVersionType,
            appFunctionMode = textAppFunctionModeValue,
            phoneIdValue = textPhoneIdValue,
            phoneModelValue = textDevinfoPhoneModelvalue,
            currentConfigServerValue = textCurrentServerValue,
            currentProxyServerValue = textCurrentProxyServerValue,
            ipValue = textNetworkIPvalue,
            ipWifiValue = textNetworkIPWifivalue,
            wifiValue = textNetworkWifivalue,
            apkUpdateValue = textSyncAPKValue,
            appConfigValue = textSyncAppConfigValue,
            policyConfigValue = textSyncPolicyConfigValue,
            androidVersionValue = textAndroidVvalue,
            knoxApiValue = textKnoxApiValue,
            knoxSdkValue = textKnoxSdkValue,
            layoutAppVersionButton = appVersionButtonLayout,
            layoutDevInfoServerAction = layoutBtnDashChangeServerAction,
            layoutChangeServer = layoutBtnDashChangeServer,
            layoutDevInfoSyncStats = layoutDevInfoSyncStats,
            layoutDevInfoNetwork = layoutNetworkInfo,
            layoutDevInfoRoot = layoutDevInfo,
            layoutDevInfoServer = layoutDevServer,
            checkUpdateButton = checkUpdateButton,
            appVersionChangeIcon = imgAppVersionChange,
            changeServerIcon = imgDevInfoServerChange,
            syncIcon = imgDevInfoSyncStats,
            networkInfoIcon = imgDevInfoNetworkInfo,
            layoutDevInfoSync = layoutDevInfoSync,
            layoutDevInfoAppVersion = layoutAppV,
            layoutDevInfoPhone = layoutDevInfoPhoneM,
            layoutDevInfoKnox = layoutKnox,
            layoutDevInfoInstance = layoutDevInfoInstanceV,
            layoutDevInfoAndroid = layoutAndroidV,
            layoutDevInfoCarrier = layoutCarrier
        )

        // The root ScrollView is both the fragment's view and layoutDevInfoRoot in the holder.
        return layoutDevInfo

    }

    // Looks up a required child view and fails like a generated view binding when it is missing.
    private fun <T : View> requireChildView(parent: View, id: Int): T =
        ViewBindings.findChildViewById<T>(parent, id)
            ?: throw NullPointerException("Missing required view with ID: " + parent.resources.getResourceName(id))

    /**
     * Dropping the holder after super.onDestroyView lets the old view tree be collected. Later ?.
     * writes from observers or coroutines then do nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    /**
     * Wires data into the views created by onCreateView. Lint's SetTextI18n warning is suppressed
     * because several values are built by string concatenation.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null emissions are ignored, so the last shown config time stays on screen.
        viewModelDevInfo.configStatus.observe(viewLifecycleOwner, {
            it?.let { appDetails ->
                LLog.lifecycle { "Agent Frag - App Details Triggered" }
                // The updates history stores the time already formatted (Helper.getCurrentDateAndTime).
                _binding!!.appConfigValue.text = appDetails.updatetime

            }
        })

        viewModelDevInfo.policyStatus.observe(viewLifecycleOwner) {
            LLog.lifecycle { "Agent Frag - Policy Details Triggered" }

            // A missing policy record shows the localised "never" text captured in the never
            // field.
            _binding!!.policyConfigValue.text = it?.updatetime ?: never
        }

        // Carrier name is read once per view creation and not observed, so it does not follow
        // network changes while the screen is open.
        val carrierName = NetworkManager.getCarrierName()

        _binding!!.carrierValue.text = carrierName.uppercase(Locale.getDefault())

        // The observer is registered first, then getWifiName asks the view model to fill
        // _wifiName; the same pattern follows for the two IP values and getIpAddress.
        viewModelDevInfo._wifiName.observe(viewLifecycleOwner, {
            _binding?.wifiValue?.text = it
        })
        viewModelDevInfo.getWifiName()

        viewModelDevInfo._carrierIP.observe(viewLifecycleOwner, {
            _binding?.ipValue?.text = it

        })
        viewModelDevInfo._wifiIP.observe(viewLifecycleOwner, {
            _binding?.ipWifiValue?.text = it
        })
        viewModelDevInfo.getIpAddress()

        val androidDevice = Build.MODEL
        _binding!!.phoneModelValue.text = androidDevice.uppercase(Locale.getDefault())

        // The version text is a fixed string joined to the localised label, not read from the
        // package manager.
        _binding!!.appVersionValue.text = "${getString(R.string.app_version)} ${"24.10.01 (134)-meshimer".uppercase(Locale.getDefault())}"

        // lifecycleScope follows the fragment, not its view. That is why getStats writes through
        // ?. in case the view has been destroyed by the time the database answers.
        lifecycleScope.launch(Dispatchers.IO) { getStats() }

        viewModelDevInfo.appDetailsLiveData.observe(viewLifecycleOwner, { appDetails ->
            LLog.lifecycle { "Agent Frag - App Details Triggered" }
            // The function mode is written only once deviceFunctionMode is set; before that the
            // field keeps its layout text. Build type is written on every emission, even as null.
            if (appDetails.isAgentConfigLoaded) _binding?.appFunctionMode?.text = appDetails.appFunctionMode.uppercase()
            _binding?.appVersionType?.text = appDetails.build_type?.uppercase(Locale.ROOT)
        })


        val androidVersion = Build.VERSION.RELEASE
        _binding!!.androidVersionValue.text = androidVersion.uppercase(Locale.getDefault())

        // Knox values are fetched off the main thread in the same way as getStats.
        lifecycleScope.launch(Dispatchers.IO) { getKNOXStatus() }


        // The server block appears only when at least one of the two packages is installed. Only
        // then is the five-tap gesture attached and the current servers filled in.
        if (!PelmerioApp.instance.isInstalled("com.pelmerio.mdm.gt") && !PelmerioApp.instance.isInstalled("com.pelmerio.mdm.meshimer")) {
            _binding!!.layoutDevInfoServer.visibility = View.GONE
        } else {
            _binding!!.layoutDevInfoServer.visibility = View.VISIBLE
            // The detector installs its own click listener on the server row; no reference to it
            // is kept beyond that listener.
            MultiTapDetector(_binding!!.layoutDevInfoServer) { setupServerDialogs() }
            updateCurrentServer()
        }

        // Without the gt package the server row shows only the current values, with no change icon
        // or action button.
        if (!PelmerioApp.instance.isInstalled("com.pelmerio.mdm.gt")) {
            _binding!!.changeServerIcon.visibility = View.GONE
            _binding!!.layoutDevInfoServerAction.visibility = View.GONE

        }

        if (PelmerioApp.instance.isInstalled("com.pelmerio.mdm.gt")) {
            // One sheet instance per view creation. The isAdded check below keeps repeated taps
            // from showing it a second time while it is still attached.
            val bottomSheetHolder = BottomSheetHolder()
            _binding!!.layoutDevInfoServerAction.setOnClickListener {
                if (!bottomSheetHolder.isAdded) setupServerDialogs(bottomSheetHolder)
            }
        }

        _binding!!.layoutDevInfoAppVersion.visibility = View.VISIBLE

        // The app-version button: a tap opens the update check, a long press the update-channel dialog;
        // a long press on the Knox block re-arms Knox.
        _binding!!.layoutAppVersionButton.setOnClickListener { navController.navigateTo(Update.Check) }
        _binding!!.layoutAppVersionButton.setOnLongClickListener(DashboardFragmentDevInfoLongClickListener(this, 0))
        _binding!!.layoutDevInfoKnox.setOnLongClickListener(DashboardFragmentDevInfoLongClickListener(this, 1))

        _binding!!.checkUpdateButton.setOnClickListener {
            LLog.info { "MANUAL CONFIG UPDATE - APP" }
            // The update runs on the application scope, so it continues if the user leaves this
            // screen. Its callback can therefore arrive after the view is gone.
            AppManager.updateConfigManually {
                LLog.info { "APP UPDATE - MANUAL UPDATE CONFIG COMPLETE" }
                // The fragment may be detached when this callback runs; the toast is skipped then.
                val ctx = context ?: return@updateConfigManually
                Toast.makeText(ctx, "Configuration updated", Toast.LENGTH_LONG).show()

            }
        }

        // The app-version button is hidden until an app configuration value exists, and reappears
        // whenever one does.
        viewModelDevInfo.appConfig.observe(viewLifecycleOwner, {
            LLog.info { "LAYOUT DEV INFO APP VERSION - APP CONFIG - $it - VALUE: $_binding" }
            _binding?.layoutAppVersionButton?.isVisible = it != null
        })

        // Toggles only the policy-config row. The flag is kept in the view model, so the click
        // after a recreated view flips the stored state, not what is currently shown.
        _binding!!.layoutDevInfoSync.setOnClickListener {
            LLog.info { "LAYOUT DEV INFO SYNC - CLICKED - ${!viewModelDevInfo.isExpandedSync}" }
            viewModelDevInfo.isExpandedSync = !viewModelDevInfo.isExpandedSync
            if (viewModelDevInfo.isExpandedSync) {
                _binding?.policyConfigValue?.visibility = View.VISIBLE
            } else {
                _binding?.policyConfigValue?.visibility = View.GONE
            }
        }

        // Flips the stored flag and adds another appConfig observer on each click. The button's
        // visibility still depends only on whether appConfig holds a value, not on the flag.
        _binding!!.layoutDevInfoAppVersion.setOnClickListener {
            LLog.info { "LAYOUT DEV INFO APP VERSION - CLICKED - ${!viewModelDevInfo.isExpandedAppVersion}" }
            viewModelDevInfo.isExpandedAppVersion = !viewModelDevInfo.isExpandedAppVersion
            viewModelDevInfo.appConfig.observe(viewLifecycleOwner, {
                LLog.info { "LAYOUT DEV INFO APP VERSION - APP CONFIG - $it" }
                _binding?.layoutAppVersionButton?.isVisible = it != null
            })
        }

        // The Wi-Fi name and both IP rows are shown or hidden together by one flag.
        _binding!!.layoutDevInfoCarrier.setOnClickListener {
            LLog.info { "LAYOUT DEV INFO CARRIER - CLICKED - ${!viewModelDevInfo.isExpandedNetwork}" }
            viewModelDevInfo.isExpandedNetwork = !viewModelDevInfo.isExpandedNetwork
            if (viewModelDevInfo.isExpandedNetwork) {
                _binding?.wifiValue?.visibility = View.VISIBLE
                _binding?.ipValue?.visibility = View.VISIBLE
                _binding?.ipWifiValue?.visibility = View.VISIBLE
            } else {
                _binding?.wifiValue?.visibility = View.GONE
                _binding?.ipValue?.visibility = View.GONE
                _binding?.ipWifiValue?.visibility = View.GONE
            }
        }

        viewModelDevInfo.apkStatus.observe(viewLifecycleOwner, {
            LLog.info { "LAYOUT DEV INFO SYNC STATUS - APP SUCCESS - $it" }
            // As with the policy row, a missing APK-update record shows the never text.
            _binding?.apkUpdateValue?.text = it?.updatetime ?: never
        })

    }

    // Stores the chosen update channel off the main thread.
    internal suspend fun setUpdateChannel(channel: String) {
        // withContext suspends until the preference write finishes, so the build type in the view
        // model changes only after the channel is stored.
        withContext(Dispatchers.IO) {
            GlobalSharedPreferences.putString("UPDATE_CHANNEL", channel)
        }
        // The update check reads the channel from the app details' build_type.
        viewModelDevInfo.updateBuildType(channel)
    }

    /**
     * Writes the server labels, so it needs the view to exist. Country "de", proxy "p1" and config
     * "c1" give "DE - P - P1" and "DE - C - C1" when the gt package is installed, otherwise "P -
     * P1" and "C - C1". Without a stored country, the default "Not announced" is shown uppercased.
     */
    fun updateCurrentServer() {

        var currentServer = GlobalSharedPreferences.getString("CURRENT_COUNTRY", "Not announced")
        val proxyServer = helper.getProxyServer()
        val configServer = helper.getConfigServer()
        LLog.D(LLog.GetLogCategory(), "[-SRV-] Current server -> $currentServer")

        if (PelmerioApp.instance.isInstalled("com.pelmerio.mdm.gt")) {
            currentServer = currentServer.uppercase(Locale.ROOT)
            val proxyNow = proxyServer.uppercase(Locale.ROOT)
            _binding!!.currentProxyServerValue.text = "$currentServer - P - $proxyNow"

            currentServer = currentServer.uppercase(Locale.ROOT)
            val configNow = configServer.uppercase(Locale.ROOT)
            _binding!!.currentConfigServerValue.text = "$currentServer - C - $configNow"
        } else {
            val proxyNow = proxyServer.uppercase(Locale.ROOT)
            _binding!!.currentProxyServerValue.text = "P - $proxyNow"

            val configNow = configServer.uppercase(Locale.ROOT)
            _binding!!.currentConfigServerValue.text = "C - $configNow"
        }
    }

    /** Multi-tap on the server row: the code sheet before the build-type change. */
    fun setupServerDialogs() = BottomSheetHolder().show(childFragmentManager, "TAG_CHANGE_TYPE")

    /** The server action button: the code sheet before the server change. */
    fun setupServerDialogs(holder: BottomSheetHolder) = holder.show(childFragmentManager, "TAG_UPDATE_SERVER")

    /** Instance id and update channel of the stored app details (runs on IO, writes on Main). */
    private suspend fun getStats() {
        // firstOrNull takes only the first emission of the flow, so this is a snapshot. A null
        // result clears both text views.
        val details = AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()
        withContext(Dispatchers.Main) {
            _binding?.phoneIdValue?.text = details?.instanceID
            // appVersionType is also written by the appDetailsLiveData observer, so whichever
            // write arrives last is what the screen shows.
            _binding?.appVersionType?.text = details?.build_type?.uppercase(Locale.ROOT)
        }
    }

    /** Knox API level and SDK version from the back end (runs on IO, writes on Main). */
    private suspend fun getKNOXStatus() {
        // If the restrictions manager is absent, the string template prints "null" in the API
        // field and the SDK field is set to null, which a TextView shows as empty.
        val backEnd = PelmerioApp.instance.restrictionsManager?.helper
        withContext(Dispatchers.Main) {
            _binding?.knoxApiValue?.text = "${backEnd?.specificApiVersion}"
            _binding?.knoxSdkValue?.text = backEnd?.sdkVersion
        }
    }

    /**
     * Plain holder for the inflated views, built once in onCreateView. Several entries are stored
     * but never read by the shown code.
     */
    private data class DevInfoViews(
        val carrierValue: TextView,
        val appVersionValue: TextView,
        val appVersionType: TextView,
        val appFunctionMode: TextView,
        val phoneIdValue: TextView,
        val phoneModelValue: TextView,
        val currentConfigServerValue: TextView,
        val currentProxyServerValue: TextView,
        val ipValue: TextView,
        val ipWifiValue: TextView,
        val wifiValue: TextView,
        val apkUpdateValue: TextView,
        val appConfigValue: TextView,
        val policyConfigValue: TextView,
        val androidVersionValue: TextView,
        val knoxApiValue: TextView,
        val knoxSdkValue: TextView,
        val layoutAppVersionButton: LinearLayout,
        val layoutDevInfoServerAction: Button,
        val layoutChangeServer: LinearLayout,
        val layoutDevInfoSyncStats: LinearLayout,
        val layoutDevInfoNetwork: LinearLayout,
        val layoutDevInfoRoot: ScrollView,
        val layoutDevInfoServer: LinearLayout,
        val checkUpdateButton: Button,
        val appVersionChangeIcon: AppCompatImageView,
        val changeServerIcon: AppCompatImageView,
        val syncIcon: AppCompatImageView,
        val networkInfoIcon: AppCompatImageView,
        val layoutDevInfoSync: LinearLayout,
        val layoutDevInfoAppVersion: LinearLayout,
        val layoutDevInfoPhone: LinearLayout,
        val layoutDevInfoKnox: LinearLayout,
        val layoutDevInfoInstance: LinearLayout,
        val layoutDevInfoAndroid: LinearLayout,
        val layoutDevInfoCarrier: LinearLayout

    )
}

/** The agent's function mode is known once setup stored it (AppDetails.deviceFunctionMode). */
private val AppDetails.isAgentConfigLoaded get() = deviceFunctionMode != null
/**
 * Maps the stored deviceFunctionMode to the name of the Brand with the same id. It gives an empty
 * string when no Brand matches or the mode is null.
 */
private val AppDetails.appFunctionMode get() = Brand.values().find { it.id == deviceFunctionMode }?.name.orEmpty()

/**
 * getPackageInfo throws when the package is absent; runCatching turns that into false and a found
 * package into true.
 */
internal fun PelmerioApp.isInstalled(packageName: String) = runCatching { packageManager.getPackageInfo(packageName, 0) }.isSuccess

/** Calls onMultiTap on the fifth tap, each within 500 ms of the one before. */
class MultiTapDetector(view: View, onMultiTap: () -> Unit) {
    /**
     * Consecutive quick taps counted so far, reset to 0 after each trigger.
     */
    private var taps = 0
    /**
     * Uptime of the previous tap. SystemClock.uptimeMillis is monotonic, so gaps are never
     * negative.
     */
    private var last = 0L

    init {
        view.setOnClickListener {
            val now = SystemClock.uptimeMillis()
            // A gap under 500 ms extends the run, while any slower tap starts over at 1. Taps 300,
            // 400, 200 and 450 ms apart reach five and fire. A 600 ms pause before the fifth tap
            // resets the count to 1.
            taps = if (now - last < 500) taps + 1 else 1
            last = now
            if (taps == 5) { taps = 0; onMultiTap() }
        }
    }
}

/** The device-info screen's manual update: the client configuration is fetched again, then onDone runs on the main thread. */
object AppManager {
    /**
     * The 10 and the tag string are passed through to GetConfig unchanged. If the retrieval
     * throws, the coroutine ends before onDone runs. Otherwise onDone is switched to
     * Dispatchers.Main so it can touch the UI.
     */
    fun updateConfigManually(onDone: () -> Unit) {
        PelmerioApp.instance.applicationScope.launch {
            GetConfig(10).retrieveMDMClientConfiguration("update_mdm_configuration_manual", false)
            withContext(Dispatchers.Main) { onDone() }
        }
    }
}
