/*
 * Routes clicks from several setup and dashboard screens through a single View.OnClickListener and
 * chooses the behaviour by classId. Each instance holds a target and an argument whose types
 * depend on classId and are cast unchecked inside onClick, so a mismatched pair throws
 * ClassCastException only when the view is clicked. The Location constructor fixes classId at 1,
 * and every other case is built with the three-argument constructor.
 */
package com.pelmerio.mdm.ui.screens.setup

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.backoffice.enums.LicenseType
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.db.daos.AppsDaoHelpers
import com.pelmerio.mdm.db.entities.CloudReceivedMessage
import com.pelmerio.mdm.db.entities.Location
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.ui.screens.dashboard.AlertsMessagesAdapter
import com.pelmerio.mdm.ui.screens.dashboard.BottomSheetHolder
import com.pelmerio.mdm.ui.screens.dashboard.DashboardFragmentDevInfo
import com.pelmerio.mdm.needsFileAccess

class SetupFragmentApiLGExternalSyntheticLambda1 : View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 through 5 have their own cases, and any other value,
     * including negatives, falls into the device admin checkbox branch.
     */
    val classId: Int
    val target: Any?
    val argument: Any?

    constructor(location: Location, function: (Location) -> Unit) {
        classId = 1
        target = location
        argument = function
    }

    constructor(target: Any?, classId: Int, argument: Any?) {
        this.classId = classId
        this.target = target
        this.argument = argument
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                // Follows the same order as the Next button in SetupFragmentApiLG: file access
                // first, then the Boolean argument. A null argument counts as false and leads to
                // PermissionRules.
                val fragment = target as SetupFragmentApiLG
                if (fragment.requireContext().needsFileAccess()) {
                    fragment.navController.navigateTo(Onboarding.AllFilesAccessLG)
                } else {
                    if (argument as Boolean? == true)
                        fragment.navController.navigate(R.id.action_setupFragmentApiLG_to_fragmentSetupLocation)
                    else
                        fragment.navController.navigateTo(Onboarding.PermissionRules)
                }
            }
            1 -> {
                val location = target as Location
                val onLocationSelected = argument as (Location) -> Unit
                // The selected id is logged before the location goes to the callback, so the log
                // line appears even if the callback throws.
                LLog.D(LLog.GetLogCategory(), "${location.id} was selected!")
                onLocationSelected.invoke(location)
            }
            2 -> {
                val holder = target as AlertsMessagesAdapter.CloudMessageItemViewHolder
                val message = argument as CloudReceivedMessage
                holder.onMessageClicked.invoke(message)
            }
            3 -> {
                val fragment = target as DashboardFragmentDevInfo
                val bottomFragment = argument as BottomSheetHolder
                // The isAdded check stops a second click from showing the same bottom sheet while
                // it is already attached.
                if (!bottomFragment.isAdded) bottomFragment.show(fragment.childFragmentManager, "TAG_UPDATE_SERVER")
            }
            4 -> {
                val knox = target as SetupFragmentApiKnox
                // Knox variant of case 0. If file access is needed it goes to AllFilesAccessKnox;
                // otherwise true goes to LocationKnox, and false or null goes to PermissionRules.
                if (knox.requireContext().needsFileAccess()) {
                    knox.navController.navigateTo(Onboarding.AllFilesAccessKnox)
                } else {
                    if (argument as Boolean? == true)
                        knox.navController.navigateTo(Onboarding.LocationKnox)
                    else
                        knox.navController.navigateTo(Onboarding.PermissionRules)
                }
            }
            5 -> {
                val checkBox = target as AppCompatCheckBox
                val knox = argument as SetupFragmentApiKnox
                // Only checking the box does anything. Both bound views become visible and
                // activation is requested with the enterprise license type. Unchecking does
                // nothing here, and the views are not hidden again.
                if (checkBox.isChecked) {
                    (knox.binding.converterFactories as ProgressBar).visibility = View.VISIBLE
                    (knox.binding.callAdapterFactories as TextView).visibility = View.VISIBLE
                    LLog.D(LLog.GetLogCategory(), "Started knox activation process")
                    knox.setupViewModel.requestActivateKnox(LicenseType.KnoxEnterpriseLicense)
                }
            }
            else -> {
                val checkBox = target as AppCompatCheckBox
                val fragment = argument as SetupFragmentDevAdmin
                if (checkBox.isChecked) {
                    // Same flow as the checkbox in SetupFragmentDevAdmin. Checking opens the
                    // system add-admin screen with request code 1001, and that fragment's
                    // onActivityResult handles the result.
                    val intent = Intent("android.app.action.ADD_DEVICE_ADMIN")
                    DevAdminReceiver.instance
                    // The non-null assertion throws if DevAdminReceiver.instance is unset, while
                    // the remove branch below tolerates a missing instance.
                    intent.putExtra("android.app.extra.DEVICE_ADMIN", DevAdminReceiver.instance!!.componentName)
                    fragment.startActivityForResult(intent, 1001)
                } else {
                    try {
                        DevAdminReceiver.instance
                        val componentName = DevAdminReceiver.instance?.componentName
                        if (componentName != null) {
                            DevAdminReceiver.instance?.dPM?.removeActiveAdmin(componentName)
                        }
                    } catch (e: Exception) {
                        AppsDaoHelpers.logError(e, "Error while removing admin ", LLog.GetLogCategory())
                    }
                }
            }
        }
    }
}
