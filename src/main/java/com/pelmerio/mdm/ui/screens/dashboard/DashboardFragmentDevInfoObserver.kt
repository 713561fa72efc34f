/*
 * Updates the device info screen from LiveData values, and the kind fixed at construction picks
 * both the expected value type and the view that receives it. Kind 5 registers observers of kinds
 * 1 to 3 on the view model's status data. The casts are unchecked, so a value of the wrong type
 * throws ClassCastException.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.entities.AppDetails
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.db.entities.UpdatesHistoryEntity
import java.util.Locale

// LiveData callbacks of the device info screen, the handled value is chosen by kind
class DashboardFragmentDevInfoObserver(
    private val info: DashboardFragmentDevInfo,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(appInstance: Any?) {
        when (kind) {
            0 -> {
                // This is a non-null cast, so a null value throws instead of clearing the field.
                val instance = appInstance as AppDetails
                info.binding.deviceInstanceLayout.deviceValuesInstance.text = instance.instanceID
            }
            1 -> {
                val historyEntity = appInstance as UpdatesHistoryEntity?
                var text: String? = info.never
                if (historyEntity != null) {
                    text = historyEntity.updatetime
                    // Only updatestatus true gives OK, and false or null gives FAIL; for example,
                    // updatetime X with true reads "X - OK".
                    val status: UpdateStatus =
                        if (historyEntity.updatestatus?.takeIf { it }!=null) UpdateStatus.OK else UpdateStatus.FAIL
                    // A stored time of literally "never" is shown without a status suffix.
                    if (text != "never") {
                        text = "$text - $status"
                    }
                }
                info.binding.FastSettingLayout.deviceValuesAPKVersion.text = text
            }
            2 -> {
                // Same formatting as kind 1, fed by configStatus and shown in the last backend
                // connect field.
                val entity = appInstance as UpdatesHistoryEntity?
                var text: String? = info.never
                if (entity != null) {
                    text = entity.updatetime
                    val status: UpdateStatus =
                        if (entity.updatestatus?.takeIf { it }!=null) UpdateStatus.OK else UpdateStatus.FAIL
                    if (text != "never") {
                        text = "$text - $status"
                    }
                }
                info.binding.FastSettingLayout.deviceValuesLastBackendConnect.text = text
            }
            3 -> {
                // Same formatting again, fed by policyStatus and shown in the config update field.
                val historyEntity = appInstance as UpdatesHistoryEntity?
                var text: String? = info.never
                if (historyEntity != null) {
                    text = historyEntity.updatetime
                    val status: UpdateStatus =
                        if (historyEntity.updatestatus?.takeIf { it }!=null) UpdateStatus.OK else UpdateStatus.FAIL
                    if (text != "never") {
                        text = "$text - $status"
                    }
                }
                info.binding.FastSettingLayout.deviceValuesConfigUpdate.text = text
            }
            4 -> {
                // The delivered value is ignored, and this only triggers a refresh of the current
                // server display.
                info.updateCurrentServer()
            }
            5 -> {
                // These observers are bound to the view lifecycle, so they are removed when the
                // view is destroyed, and each run of this branch adds three more.
                info.viewModelDevInfo.apkStatus.observe(
                    info.viewLifecycleOwner, Observer<Any?>(DashboardFragmentDevInfoObserver(info,1))
                )
                info.viewModelDevInfo.configStatus.observe(
                    info.viewLifecycleOwner, Observer<Any?>(DashboardFragmentDevInfoObserver(info,2))
                )
                info.viewModelDevInfo.policyStatus.observe(
                    info.viewLifecycleOwner, Observer<Any?>(DashboardFragmentDevInfoObserver(info,3))
                )
            }
            6 -> {
                val config = appInstance as PolicyConfig?
                info.binding.deviceInstanceLayout.DeviceInfoLayoutWifiMacAddress.visibility =
                    if ((config?.get_allow_appid_display()?.takeIf { it==false})!=null)
                        View.GONE else View.VISIBLE
            }
            7 ->  {
                appInstance as String?
                LLog.E(LLog.GetLogCategory(),"Wifi: $appInstance")
                // A null value clears the text, and uppercasing uses the default locale.
                info.binding.deviceInfoLayout.deviceValuesWifiMac.text = appInstance?.uppercase(Locale.getDefault())
            }
            8 ->  {
                appInstance as String?
                LLog.E(LLog.GetLogCategory(),"IP: $appInstance")
                info.binding.deviceInfoLayout.deviceValuesIPAddress.text = appInstance?.uppercase(Locale.getDefault())
            }
            9 ->    {
                appInstance as String?
                LLog.E(LLog.GetLogCategory(),"IP: $appInstance")
                info.binding.deviceInfoLayout.deviceValuesCurrentServer.text = appInstance?.uppercase(Locale.getDefault())
            }
            else -> {
                val details = appInstance as AppDetails
                val buildTypeView: TextView = info.binding.deviceStatusLayout.deviceValuesBuildType
                // For example, build_type "debug" is shown as " ( DEBUG )", with the leading space
                // kept.
                buildTypeView.text = " ( ${details.build_type} )".uppercase(Locale.getDefault())
            }
        }
    }
}
