/*
 * Turns database and policy values into the forms the UI layer uses. It wraps a downstream
 * FlowCollector and converts each value according to an integer kind fixed at construction. Each
 * value passes through emit, is cast to the type that kind expects, is transformed and is then
 * forwarded to the wrapped collector. Kind 7 builds the dashboard button groups from a
 * PolicyConfig, using Preferences.defaultPolicyConfig for unset flags, and kind 8 wraps such
 * groups in a Loaded state. The collector holds no state beyond its two constructor fields.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.db.entities.AppConfigFromRemote
import com.pelmerio.mdm.db.entities.AppState
import com.pelmerio.mdm.db.entities.ManagedApp
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.dashboard.options.DashboardGroup
import com.pelmerio.mdm.ui.screens.dashboard.options.DashboardOption
import com.pelmerio.mdm.ui.screens.dashboard.options.DashboardOptionAction
import com.pelmerio.mdm.ui.screens.dashboard.options.DashboardOptionsState

import java.util.Locale

import kotlinx.coroutines.flow.FlowCollector

import com.pelmerio.mdm.PelmerioApp

/**
 * Maps each upstream value according to kind before passing it on. The value must already have
 * the type that kind expects, otherwise the cast throws ClassCastException.
 */
class FilteringUserCollector(private val collector: FlowCollector<Any?>, private val kind: Int) :
  FlowCollector<Any?> {
  /**
   * Emits once per upstream value, except kinds 5 and 6 with a null config or null _meta_apps,
   * which emit nothing; kind 1 has no branch of its own and reaches the else case.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun emit(value: Any?) {
    // kind selects which mapping is applied to the upstream value before it is forwarded
    when(kind) {
      0 -> {
        var filtering: UserDetailsEntity?
        var filteringList = value as List<UserDetailsEntity>?
        filtering = filteringList?.getOrNull(0)
        // A null list and an empty list both end here, so downstream receives
        // Preferences.defaultFilteringCredentials; when several rows exist, only the first is
        // used.
        if(filtering == null)
          filtering = Preferences.defaultFilteringCredentials
        collector.emit(filtering)
      }
      2 -> {
        // Reduces the entities to their package names, keeping their order and any duplicates.
        var appsPackages = value as List<ManagedApp>
        var apps = ArrayList<String>(appsPackages.size)
        for(item in appsPackages) {
          apps.add(item.packageName)
        }
        collector.emit(apps)
      }
      3 -> {
        var state = value as List<AppState>
        var appsPackages = ArrayList<String>(state.size)
        for(item in state) {
          appsPackages.add(item.packageName)
        }
        collector.emit(appsPackages)
      }
      4 -> {
        var policyConfigAppReview = value as PolicyConfig?
        var policy = false
        // Only an explicit true enables review requests; a null config or null field gives false,
        // not the value from Preferences.defaultPolicyConfig.
        if(policyConfigAppReview != null && policyConfigAppReview._allow_app_review_request == true) {
          policy = true
        }
        collector.emit(policy)
      }
      5 -> {
        // A null config or null _meta_apps forwards nothing for this upstream value.
        var policyConfigMetaApps = value as PolicyConfig?
        policyConfigMetaApps?._meta_apps?.let {
          collector.emit(it)
        }
      }
      6 -> {
        var policyConfig = value as PolicyConfig?
        policyConfig?._meta_apps?.let {
          collector.emit(it)
        }
      }
      7 -> {
        var policyConfigBtn = value as PolicyConfig?
        var btns = ArrayList<DashboardGroup>()
        var tools = ArrayList<DashboardOption>()
        var debugLog: String? = policyConfigBtn?._debug_log
        // Capitalises only the first character, using Locale.ROOT so the device locale does not
        // change the result; for example "info" becomes "Info", which must then equal an
        // LLog.Level name exactly, case included.
        if(debugLog != null && debugLog.length > 0) {
          var first: String = debugLog.get(0).toString()
          var firstUpper: String = first.uppercase(Locale.ROOT)
          debugLog = (java.lang.StringBuilder()).also {
            it.append(firstUpper)
          }.append(debugLog.substring(1)).toString()
        }
        if(debugLog != null && debugLog.length > 0) {
          // offer log upload only when the policy names a known log level
          for(level in LLog.Level.values()) {
            if(level.name == debugLog) {
              tools.add(
                DashboardOption(
                  R.string.sendLogs,
                  R.drawable.ic_cloud_upload,
                  DashboardOptionAction.SendLogs
                )
              )
              break
            }
          }
        }
        tools.add(DashboardOption(
          R.string.ssl_certificate,
          R.drawable.ic_ssl,
          DashboardOptionAction.SSL
        ))
        // Each button flag falls back to Preferences.defaultPolicyConfig when the config or its
        // field is null; comparing with true treats a null default as off.
        if((policyConfigBtn?._ui_btn_uninstall ?: Preferences.defaultPolicyConfig._ui_btn_uninstall) == true) {
          tools.add(DashboardOption(
            R.string.uninstall,
            R.drawable.ic_trash,
            DashboardOptionAction.Uninstall
          ))
        }
        if((policyConfigBtn?._ui_btn_debug_mode ?: Preferences.defaultPolicyConfig._ui_btn_debug_mode) == true) {
          tools.add(DashboardOption(
            R.string.string_debug,
            R.drawable.ic_debug_mode,
            DashboardOptionAction.Debug
          ))
        }
        if((policyConfigBtn?._ui_btn_public_wifi ?: Preferences.defaultPolicyConfig._ui_btn_public_wifi) == true) {
          tools.add(DashboardOption(
            R.string.public_wifi,
            R.drawable.ic_public_wifi,
            DashboardOptionAction.PublicWiFi
          ))
        }
        if((policyConfigBtn?._ui_btn_vpn ?: Preferences.defaultPolicyConfig._ui_btn_vpn) == true) {
          tools.add(DashboardOption(
            R.string.vpn,
            R.drawable.vpn,
            DashboardOptionAction.VPN
          ))
        }
        // The groups appear in the emitted list in the order they are added: tools, apps, info.
        btns.add(
          DashboardGroup(
            R.string.tools,
            tools
          )
        )
        var apps = ArrayList<DashboardOption>()
        // Apps manager is always listed; the two store entries depend on _state_store and
        // _state_gstore.
        apps.add(DashboardOption(
          R.string.apps_manager,
          R.drawable.ic_apps,
          DashboardOptionAction.AppsManager
        ))
        if((policyConfigBtn?._state_store ?: Preferences.defaultPolicyConfig._state_store) == true) {
          apps.add(DashboardOption(
            R.string.apps_store,
            R.drawable.ic_store,
            DashboardOptionAction.AppsStore
          ))
        }
        if((policyConfigBtn?._state_gstore ?: Preferences.defaultPolicyConfig._state_gstore) == true) {
          apps.add(DashboardOption(
            R.string.gplay_option,
            R.drawable.ic_store,
            DashboardOptionAction.GPlayWebview
          ))
        }
        btns.add(
          DashboardGroup(
            R.string.title_apps,
            apps
          )
        )
        var info = ArrayList<DashboardOption>()
        info.add(DashboardOption(
          R.string.about,
          R.drawable.ic_devices,
          DashboardOptionAction.About
        ))
        info.add(DashboardOption(
          R.string.policy,
          R.drawable.ic_logo,
          DashboardOptionAction.Policy
        ))
        // Help is left out when the running application's package name equals this literal; the
        // global application context is read on every emission.
        if(!PelmerioApp.applicationContext().packageName.equals("com.pelmerio.mdm.bandh")) {
          info.add(
            DashboardOption(
              R.string.help,
              R.drawable.ic_help_question,
              DashboardOptionAction.Help
            )
          )
        }
        btns.add(
          DashboardGroup(
            R.string.info,
            info
          )
        )
        collector.emit(btns)
      }
      8 -> {
        var dashboard = value as List<DashboardGroup>
        // Wraps a group list, such as the one kind 7 emits, in DashboardOptionsState.Loaded
        // without copying or filtering it.
        collector.emit(DashboardOptionsState.Loaded(dashboard))
      }
      else -> {
        // Any kind outside 0 to 8 treats the value as AppConfigFromRemote.
        val remote = value as AppConfigFromRemote
        // Logs main_host before forwarding the config unchanged.
        LLog.D(LLog.GetLogCategory(), "Country: " + remote.main_host)
        collector.emit(remote)
      }
    }
  }
}
