/*
 * Turns Samsung Knox license status broadcasts into ReturnKnoxActivationResult events on RxBus,
 * giving listeners a license type, a Success, Failure or Error result and a numeric code.
 * KNOX_LICENSE_STATUS maps to KnoxEnterpriseLicense and LICENSE_STATUS to EnterpriseLicense. A
 * null action publishes Undefined with Error and -1, and any other action publishes nothing. Each
 * branch reads the error code and result type extras, then splits on whether the error code is 0.
 */
package com.pelmerio.mdm.backoffice.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.RxBus
import com.pelmerio.mdm.backoffice.RxEvent
import com.pelmerio.mdm.backoffice.enums.LicenseResult
import com.pelmerio.mdm.backoffice.enums.LicenseType
import com.pelmerio.mdm.meshimer.R

class ReceiverLicense : BroadcastReceiver() {

    /**
     * Used when the error code extra is absent; -1 is not a listed code, so such a broadcast
     * reaches the unknown branch and publishes Failure with -1.
     */
    val DEFAULT_ERROR_CODE = -1

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            return // nothing to treat
        }
        val action: String? = intent.action

        if (action == null) {
            RxBus.publish(RxEvent.ReturnKnoxActivationResult(LicenseType.Undefined, LicenseResult.Error, licenseResultCode = -1))
            return
        }

        if (action == "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS") {
            val errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE)
            // Read as Any?, so the comparisons with 800 and 802 below hold only when the extra is
            // stored as an Int.
            val errorCodeResultType: Any? = intent.extras?.get("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE")

            LLog.D(LLog.GetLogCategory(), "License errorCode: $errorCode")
            LLog.D(LLog.GetLogCategory(), "License resultType: $errorCodeResultType")

            val licenseType = LicenseType.KnoxEnterpriseLicense
            val result : LicenseResult


            // On success, only result types 800 and 802 publish an event; any other or missing
            // result type goes unreported, though result is still assigned.
            if (errorCode == 0 /*register success*/) {
                result = LicenseResult.Success
                if (errorCodeResultType == 800) {
                    RxBus.publish(RxEvent.ReturnKnoxActivationResult(licenseType, result, licenseResultCode = 800))
                    LLog.D(LLog.GetLogCategory(), action + " - " + context.getString(R.string.license_key_activated_successfully))
                }
                if (errorCodeResultType == 802) {
                    RxBus.publish(RxEvent.ReturnKnoxActivationResult(licenseType, result, licenseResultCode = 802))
                    LLog.D(LLog.GetLogCategory(), action + " - " + context.getString(R.string.license_key_deactivated_successfully))
                }
            } else {
                result = LicenseResult.Failure

                // Known error codes publish Failure with their own code. Unlisted codes publish
                // Failure with -1, not the received code.
                when (errorCode) {
                    // Both known-code groups publish the same event; for example, error 201
                    // publishes Failure with code 201.
                    101, 102, 201, 301, 401, 601, 501, 502 -> RxBus.publish(RxEvent.ReturnKnoxActivationResult(licenseType, result, licenseResultCode = errorCode))
                    203, 204, 205 -> RxBus.publish(RxEvent.ReturnKnoxActivationResult(licenseType, result, licenseResultCode = errorCode))
                    else -> {
                        RxBus.publish(RxEvent.ReturnKnoxActivationResult(licenseType, result, licenseResultCode = -1))
                        LLog.D(LLog.GetLogCategory(), action + " - " + context.getString(R.string.err_license_unknown))
                    }
                }
            }
        } else if (action == "com.samsung.android.knox.intent.action.LICENSE_STATUS") {
            // A missing extra again defaults to -1 and falls to the unknown branch.
            val errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE)
            val errorCodeResultType: Any? = intent.extras?.get("com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE")

            val licenseType = LicenseType.EnterpriseLicense
            val result: LicenseResult

            // Here the revoke result type is 801, rather than the 802 checked in the other branch.
            if (errorCode == 0) { // license OK
                result = LicenseResult.Success

                // check if activate or revoke
                if (errorCodeResultType == 800) {
                    RxBus.publish(RxEvent.ReturnKnoxActivationResult(licenseType, result, licenseResultCode = 800))
                    LLog.D(LLog.GetLogCategory(), action + " - " + context.getString(R.string.license_key_activated_successfully))
                }
                if (errorCodeResultType == 801) {
                    // This event carries KnoxEnterpriseLicense, not the EnterpriseLicense held in
                    // licenseType, so listeners see the revoke under the other license type.
                    RxBus.publish(RxEvent.ReturnKnoxActivationResult(LicenseType.KnoxEnterpriseLicense, result, licenseResultCode = 801))
                    LLog.D(LLog.GetLogCategory(), action + " - " + context.getString(R.string.license_key_deactivated_successfully))
                }
            } else {
                // Known error codes publish Failure with their own code
                when (errorCode) {
                    101, 102, 201, 301, 401, 601, 501, 502 -> RxBus.publish(RxEvent.ReturnKnoxActivationResult(licenseType, LicenseResult.Failure, licenseResultCode = errorCode))
                    // This action also counts 206 and 207 as known, which the KNOX_LICENSE_STATUS
                    // branch reports as unknown.
                    203, 204, 205, 206, 207 -> RxBus.publish(RxEvent.ReturnKnoxActivationResult(licenseType, LicenseResult.Failure, licenseResultCode = errorCode))
                    else -> {
                        // Unlisted codes such as 208 publish Failure with -1, as in the other
                        // branch.
                        RxBus.publish(RxEvent.ReturnKnoxActivationResult(licenseType, licenseResult = LicenseResult.Failure, licenseResultCode = -1))
                        LLog.D(LLog.GetLogCategory(), action + " - " + context.getString(R.string.err_license_unknown))
                    }
                }
            }
        }
    }
}
