/*
 * Holds plain data classes that carry values between parts of the app: a banner flag, a policy
 * result, a dashboard action with its result, a Knox license outcome and snackbar text with
 * colours.
 */
package com.pelmerio.mdm.backoffice

import com.google.android.material.snackbar.Snackbar
import com.pelmerio.mdm.backoffice.enums.LicenseResult
import com.pelmerio.mdm.backoffice.enums.LicenseType

class RxEvent {

    data class HideInfoBannerOnDashboard(val value: Boolean = false)

    data class PolicyNotification(val result: Boolean = true)

    data class PostSnackBarToDashboard(
        val action: Preferences.EventAction = Preferences.EventAction.FilteringStatus,
        val result: Preferences.EventResult = Preferences.EventResult.FALSE
    )

    data class ReturnKnoxActivationResult(
        val licenseType: LicenseType,
        val licenseResult: LicenseResult,
        val licenseResultCode: Int
    )

    /**
     * Only the display length has a default (Snackbar.LENGTH_LONG), so both colours must be
     * passed.
     */
    data class SnackbarEvent(
        val msg: String,
        val length: Int = Snackbar.LENGTH_LONG,
        val backColor:Int,
        val textColor:Int
    )
}
