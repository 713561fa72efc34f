/*
 * Shows the device's Wi-Fi state on the dashboard and lets the user turn Wi-Fi on or off. The view
 * binding is inflated in onAttach, which runs before onCreateView, so onCreateView can set the
 * switch from WifiManager and return the binding root. Each onResume shows the connected SSID,
 * attaches the switch's click handler and starts a Wi-Fi scan whose results are not used here.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardWifiManagerBinding
import com.thanosfisherman.wifiutils.WifiUtils


class DashboardFragmentWifiManager: Fragment() {

    lateinit var binding : FragmentDashboardWifiManagerBinding

    /**
     * Taken from the application context when the fragment is constructed, so it exists before any
     * lifecycle callback runs.
     */
    val wifiManager = PelmerioApp.instance.applicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager?

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Inflated with no parent, so the binding is ready before onCreateView, which only returns
        // its root.
        val view = layoutInflater.inflate(R.layout.fragment_dashboard_wifi_manager,null,false)
        binding = FragmentDashboardWifiManagerBinding.bind(view)
    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        LLog.i(LLog.GetLogCategory(),"Wi-Fi status: ${wifiManager!!.isWifiEnabled}")
        binding.wifiSwitchStatus.isChecked = wifiManager.isWifiEnabled

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        val wifiInfo = wifiManager!!.connectionInfo
        // Android reports a UTF-8 SSID wrapped in double quotes, so "\"Office\"" is shown as
        // Office.
        val connectedSSID = wifiInfo.ssid.replace("\"","")
        binding.tvHotspotName.text = connectedSSID

        // By the time the click handler runs, isChecked already holds the switch's new position,
        // so checked means enable.
        binding.wifiSwitchStatus.setOnClickListener {
            if (binding.wifiSwitchStatus.isChecked) {
                WifiUtils.withContext(PelmerioApp.instance.applicationContext()).enableWifi(null)
            } else {
                WifiUtils.withContext(PelmerioApp.instance.applicationContext()).disableWifi()
            }
        }

        val context = PelmerioApp.instance.applicationContext()
        // The scan callback is empty.
        WifiUtils.withContext(context)
            .scanWifi { }
            .start()
    }

}
