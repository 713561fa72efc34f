/*
 * Wraps API 28 platform calls as static methods callable from Java. These build an override APN,
 * toggle logout and APN overrides through DevicePolicyManager, wipe the device, tune JobInfo
 * builders and reach telecom and telephony services. The APN helpers return the builder so they
 * chain: newApnSettingBuilder, then setApnTypeBitmask, setApnName and setEntryName, and finally
 * build() on the result.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.app.admin.DevicePolicyManager
import android.app.job.JobInfo
import android.content.ComponentName
import android.net.NetworkRequest
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.telephony.data.ApnSetting

object GManagerApi28Calls {
    @JvmStatic
    fun newApnSettingBuilder(): ApnSetting.Builder {
        return ApnSetting.Builder()
    }

    @JvmStatic
    fun setApnTypeBitmask(builder: ApnSetting.Builder): ApnSetting.Builder {
        // TYPE_DEFAULT marks the APN for ordinary mobile data traffic.
        return builder.setApnTypeBitmask(ApnSetting.TYPE_DEFAULT)
    }

    @JvmStatic
    fun setApnName(builder: ApnSetting.Builder): ApnSetting.Builder {
        return builder.setApnName("apn.example.com")
    }

    @JvmStatic
    fun setEntryName(builder: ApnSetting.Builder): ApnSetting.Builder {
        return builder.setEntryName("Special APN")
    }

    @JvmStatic
    fun enableLogout(devicePolicyManager: DevicePolicyManager, componentName: ComponentName) {
        // Like setOverrideApnsEnabled below, this throws SecurityException unless componentName
        // belongs to the device owner.
        devicePolicyManager.setLogoutEnabled(componentName, true)
    }

    @JvmStatic
    fun disableLogout(devicePolicyManager: DevicePolicyManager, componentName: ComponentName) {
        devicePolicyManager.setLogoutEnabled(componentName, false)
    }

    @JvmStatic
    fun enableOverrideApns(devicePolicyManager: DevicePolicyManager, componentName: ComponentName) {
        devicePolicyManager.setOverrideApnsEnabled(componentName, true)
    }

    @JvmStatic
    fun disableOverrideApns(devicePolicyManager: DevicePolicyManager, componentName: ComponentName) {
        devicePolicyManager.setOverrideApnsEnabled(componentName, false)
    }

    @JvmStatic
    fun removeOverrideApn(devicePolicyManager: DevicePolicyManager, componentName: ComponentName, apnId: Int) {
        devicePolicyManager.removeOverrideApn(componentName, apnId)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun wipeData(devicePolicyManager: DevicePolicyManager) {
        // WIPE_RESET_PROTECTION_DATA also erases factory reset protection data; the string is
        // passed as the wipe reason.
        devicePolicyManager.wipeData(DevicePolicyManager.WIPE_RESET_PROTECTION_DATA, "The phone will reset as per your administrators request")
    }

    @JvmStatic
    fun setImportantWhileForeground(builder: JobInfo.Builder) {
        builder.setImportantWhileForeground(true)
    }

    @JvmStatic
    fun setRequiredNetwork(builder: JobInfo.Builder, networkRequest: NetworkRequest) {
        // The job then runs only while a network matching this request is available.
        builder.setRequiredNetwork(networkRequest)
    }

    @JvmStatic
    fun endCall(telecomManager: TelecomManager) {
        // Needs the ANSWER_PHONE_CALLS permission; without it the platform throws
        // SecurityException.
        telecomManager.endCall()
    }

    @JvmStatic
    fun getSimCarrierIdName(telephonyManager: TelephonyManager) {
        telephonyManager.getSimCarrierIdName()
    }
}
