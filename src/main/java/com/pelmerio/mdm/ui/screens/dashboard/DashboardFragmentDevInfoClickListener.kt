/*
 * Handles clicks on the device info screen, and the kind fixed at construction picks the action.
 * Kind 0 navigates to the update check screen, while 1, 2 and any other value toggle the fast
 * setting, device status and device info panels. Each toggle flips its panel between shown and
 * gone, turning the arrow icon to 180 degrees when opening and 90 when closing.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.view.View
import com.pelmerio.mdm.backoffice.Update
import com.pelmerio.mdm.navigateTo

class DashboardFragmentDevInfoClickListener(
    private val info: DashboardFragmentDevInfo,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> info.navController.navigateTo(Update.Check)
            1 ->  {
                info.binding.FastSettingLayout.apply {
                    // Any state other than VISIBLE, including INVISIBLE, counts as closed, so the
                    // click shows the panel.
                    FastSettingValuesLayout.visibility = if (FastSettingValuesLayout.visibility == View.VISIBLE) {
                        FastSettingIV.rotation = 90f
                        View.GONE
                    } else {
                        FastSettingIV.rotation = 180f
                        View.VISIBLE
                    }
                }
            }
            2 ->  {
                info.binding.deviceStatusLayout.apply {
                    deviceStatusValuesLayout.visibility = if (deviceStatusValuesLayout.visibility == View.VISIBLE) {
                        deviceStatusIV.rotation = 90f
                        View.GONE
                    } else {
                        deviceStatusIV.rotation = 180f
                        View.VISIBLE
                    }

                }
            }
            else -> {
                // Any kind besides 0, 1 and 2 toggles this panel.
                info.binding.deviceInfoLayout.apply {
                    deviceInfoValuesLayout.visibility = if (deviceInfoValuesLayout.visibility == View.VISIBLE) {
                        deviceInfoIV.rotation = 90f
                        View.GONE
                    } else {
                        deviceInfoIV.rotation = 180f
                        View.VISIBLE
                    }
                }
            }
        }
    }
}
