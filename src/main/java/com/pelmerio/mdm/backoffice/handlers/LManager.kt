/*
 * Applies device restriction policies on LG devices by calling an injected LGMDMManager (the gate)
 * with this app's device admin component. The gate-backed setters map a Restriction to the
 * opposite allow flag, so ENABLED means "not allowed". Each of them wraps its gate calls in a
 * try/catch and logs the outcome, so a failed call is reported rather than thrown. The gate and
 * the admin component are both resolved on first use. Koin must therefore provide the "lModule"
 * binding, and PelmerioApp.instance must be set before any of these setters runs.
 * removeDefaultRestrictions undoes defaults by calling the proxy setter and then the device-admin
 * setter in that order.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.content.ComponentName
import android.widget.ProgressBar
import com.lge.mdm.LGMDMManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.objects.WhatsAppRestriction
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.db.entities.ManagedApp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

/**
 * Implements IRestrictions for LG hardware and uses KoinComponent so that the gate can be injected
 * without constructor arguments.
 */
class LManager: IRestrictions, KoinComponent {

    /**
     * The inject delegate resolves the gate lazily from the Koin definition qualified "lModule". A
     * missing binding therefore fails on the first gate call, not when LManager is constructed.
     */
    private val gate: LGMDMManager by inject(named("lModule"))
    /**
     * Built on first access and needs PelmerioApp.instance to be initialised by then. Almost every
     * gate call passes this admin component.
     */
    private val dPC: ComponentName by lazy {
        ComponentName(PelmerioApp.instance.applicationContext, DevAdminReceiver::class.java)
    }

    /**************************************************************************
     * Public Methods *********************************************************
     *************************************************************************/
    override fun manageCallFunction() {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setWhatsAppRestrictions(restriction: WhatsAppRestriction) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setGroupMeSearchState(restriction: Restriction) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setSDCardAccessibilityState(restriction: Restriction) {
        LLog.D(LLog.GetLogCategory(), "[Experimental Feature] SDCardAccessibility doesn't have a solution for LG")
    }

    override fun setHotspotState(restriction: Restriction) {
        val result = try {
            when (restriction) {
                // Restriction.ENABLED turns the restriction on, so the allow flag is the negation:
                // setHotspotState(ENABLED) calls setAllowHotspot(dPC, false). result becomes true
                // only when the call returns without throwing.
                Restriction.ENABLED -> gate.setAllowHotspot(dPC, false)
                Restriction.DISABLED -> gate.setAllowHotspot(dPC, true)
            }
            true
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "setHotspotState exception: $e")
            false
        }

        LLog.D(LLog.GetLogCategory(), "setHotspotState: $result")
    }

    override suspend fun setPackageState(appList: List<ManagedApp>, pBar: ProgressBar?) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setADBState(restriction: Restriction) {
        val result = try {
            when (restriction) {
                // Uses the same inverted mapping for USB debugging: DISABLED passes true and
                // allows ADB again.
                Restriction.ENABLED -> gate.setAllowUSBDebugging(dPC, false)
                Restriction.DISABLED -> gate.setAllowUSBDebugging(dPC, true)
            }
            true
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "setADBState exception: $e")
            false
        }

        LLog.D(LLog.GetLogCategory(), "setADBState: $result")
    }

    override fun setOsOtaUpdateState(restriction: Restriction) {
        val result = try {
            when (restriction) {
                // ENABLED passes false to block OS updates. Any exception is caught, and the catch
                // turns result into false before it is logged.
                Restriction.ENABLED -> gate.setAllowOSUpdate(dPC, false)
                Restriction.DISABLED -> gate.setAllowOSUpdate(dPC, true)
            }
            true
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "setOsOtaUpdateState exception: $e")
            false
        }

        LLog.D(LLog.GetLogCategory(), "setOsOtaUpdateState: $result")
    }

    override fun setTaskManagerState(restriction: Restriction) {
        LLog.D(LLog.GetLogCategory(), "[Experimental Feature] setTaskManagerState doesn't have a solution for LG. It only supports cleaning the last used apps but not blocking access to that screen!")
    }

    override fun setWirelessDebugState(state: Restriction) {
        LLog.E(LLog.GetLogCategory(), "[ADB-WIFI] Wi-Fi Debugging control - Not yet implemented")
    }

    override fun setFactoryResetState(restriction: Restriction) {
        // Logs Unit on success and false on failure
        val result: Any = try {
            // Both the software wipe and the hardware factory reset are toggled together. If
            // setAllowWipeData throws, the hardware reset call is skipped and false is logged, so
            // the two flags can end up out of step.
            when (restriction) {
                Restriction.ENABLED -> {
                    gate.setAllowWipeData(dPC, false)
                    gate.setAllowHardwareFactoryreset(dPC, false)
                }
                Restriction.DISABLED -> {
                    gate.setAllowWipeData(dPC, true)
                    gate.setAllowHardwareFactoryreset(dPC, true)
                }
            }
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "setFactoryResetState exception: $e")
            false
        }

        LLog.D(LLog.GetLogCategory(), "setFactoryResetState: $result")
    }

    override fun setClearDataState(restriction: Restriction) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setBatteryState() {
        LLog.E(LLog.GetLogCategory(), "Unmonitored list not supported or too old api")
    }

    override fun setApnState(apnEnabled: Boolean, mmsEnabled: Boolean): Unit? {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
        return Unit
    }

    override fun setMultiUserState(restriction: Restriction) {
        val result = try {
            when (restriction) {
                // ENABLED blocks adding or switching users by passing false to setAllowMultiUser.
                Restriction.ENABLED -> gate.setAllowMultiUser(dPC, false)
                Restriction.DISABLED -> gate.setAllowMultiUser(dPC, true)
            }
            true
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "setMultiUserState exception: $e")
            false
        }

        LLog.D(LLog.GetLogCategory(), "setMultiUserState: $result")
    }

    override fun setSafeModeState(restriction: Restriction) {
        val result = try {
            when (restriction) {
                // ENABLED passes false so the device cannot boot into safe mode. DISABLED passes
                // true and lets safe mode be used again.
                Restriction.ENABLED -> gate.setAllowSafeMode(dPC, false)
                Restriction.DISABLED -> gate.setAllowSafeMode(dPC, true)
            }
            true
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "setSafeModeState exception: $e")
            false
        }

        LLog.D(LLog.GetLogCategory(), "setSafeModeState: $result")
    }

    override fun setFactoryResetGoogleState(restriction: Restriction) {
        try {
            // Unlike the other setters, this one goes through changeAppComponentState instead of a
            // gate flag. It targets the Google Play services device admin receiver, and ENABLED
            // passes enabled = false to that component.
            when (restriction) {
                Restriction.ENABLED -> changeAppComponentState(
                    "com.google.android.gms",
                    "com.google.android.gms.mdm.receivers.MdmDeviceAdminReceiver",
                    false
                )
                Restriction.DISABLED -> changeAppComponentState(
                    "com.google.android.gms",
                    "com.google.android.gms.mdm.receivers.MdmDeviceAdminReceiver",
                    true
                )
            }
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "setFactoryResetGoogleState exception: $e")
        }
        // This log is written on every path, whether or not the catch above ran.
        LLog.D(LLog.GetLogCategory(), "setFactoryResetGoogleState: " + false)
    }

    override fun setStatusDeviceAdminState(restriction: Restriction) {
        // Logs Unit on success and false on failure
        val result: Any = try {
            when (restriction) {
                // The third argument is this app's own package name, so ENABLED keeps this app's
                // device admin from being removed and DISABLED allows removal again.
                Restriction.ENABLED -> gate.setAllowRemoveDeviceAdmin(dPC, false, PelmerioApp.instance.applicationContext.packageName)
                Restriction.DISABLED -> gate.setAllowRemoveDeviceAdmin(dPC, true, PelmerioApp.instance.applicationContext.packageName)
            }
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "setStatusDeviceAdminState exception: $e")
            false
        }

        LLog.D(LLog.GetLogCategory(), "setStatusDeviceAdminState: $result")
    }

    override fun setUnknownSourcesState(restriction: Restriction) {
        LLog.D(LLog.GetLogCategory(), "[Experimental Feature] setUnknownSourcesState has 2 methods on LG one that locks the unknown sources permission, and one that locks the ability to run unsigned apps by LG or trusted signatures")
        val result = try {
            // Two separate gate flags are set here, installation from unknown sources first and
            // unsigned applications second. An exception in the first call skips the second, and
            // result is false.
            when (restriction) {
                Restriction.ENABLED -> {
                    gate.setAllowUnknownSourceInstallation(dPC, false)
                    gate.setAllowUnsignedApplication(dPC, false)
                }
                Restriction.DISABLED -> {
                    gate.setAllowUnknownSourceInstallation(dPC, true)
                    gate.setAllowUnsignedApplication(dPC, true)
                }
            }
            true
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "setUnknownSourcesState exception: $e")
            false
        }

        LLog.D(LLog.GetLogCategory(), "setUnknownSourcesState: $result")
    }

    override fun setWifiState(restriction: Restriction) {
        LLog.D(LLog.GetLogCategory(), "[Experimental Feature] setWifiState on LG works differently than onother devices. It turns on or off the wifi feature of the device")
        val result = try {
            when (restriction) {
                Restriction.ENABLED -> {
                    // ENABLED passes false, which switches the device's Wi-Fi feature off rather
                    // than only restricting its settings. DISABLED passes true and turns it back
                    // on.
                    gate.setAllowWifi(dPC, false)
                }
                Restriction.DISABLED -> {
                    gate.setAllowWifi(dPC, true)
                }
            }
            true
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "setWifiState exception: $e")
            false
        }

        LLog.D(LLog.GetLogCategory(), "setWifiState: $result")
    }

    override fun enforcePinSecurity(restriction: Restriction) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setMobileDataRestricted(restriction: Restriction): Boolean {
        LLog.D(LLog.GetLogCategory(), "[MDS] Called but not used here (yet) - Not yet implemented")
        return false
    }

    override fun setFactoryResetProtection(restriction: Restriction): Boolean {
        LLog.E(LLog.GetLogCategory(), "[FRP] Not implemented on LG")
        return false
    }

    override val allDisabledApps: Flow<List<String>>
        get() {
            LLog.D(LLog.GetLogCategory(), "Called but not yet implemented")

            return emptyFlow()
        }

    override fun wipeDevice() {
        LLog.D(LLog.GetLogCategory(), "Wipe data requested")
        try {
            // wipeData is called without the admin component. Only SecurityException is caught
            // here, so any other exception from the gate reaches the caller.
            gate.wipeData()
        } catch (e: SecurityException) {
            LLog.E(LLog.GetLogCategory(), "SecurityException while wiping device: $e")
        }
    }

    override val apiPermissionState: Boolean
        get() {
            LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")

            return false
        }

    override fun setPackageRemovable(packageName: String) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override suspend fun setProxyState(restriction: Restriction, commit: Boolean, rulesSize: Int) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun setFirewallProxy(appList: List<String>) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override suspend fun setFirewallRules(restriction: Restriction) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override suspend fun setPackageInstallState(appList: List<ManagedApp>) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override suspend fun removeDefaultRestrictions(pBar: ProgressBar?) {
        // Runs both calls to completion on the main dispatcher before returning. The proxy reset
        // happens first with commit false and a rules size of 0. Then the device-admin restriction
        // is lifted inside a 5000 ms (5 second) withTimeout block, so the app can be removed as
        // device admin afterwards.
        runBlocking(Dispatchers.Main) {
            setProxyState(Restriction.DISABLED, false, 0)
            withTimeout(5000L) {
                setStatusDeviceAdminState(Restriction.DISABLED)
            }
        }
    }

    override fun firewallRulesClear() {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun uninstallPackage(packageName: String): Boolean? {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
        return false
    }

    override fun enforceAppExecution(
        appList: List<String>,
        serial: List<String>,
        disableRestToo: Boolean?,
        pBar: ProgressBar?
    ) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun enforceAppInstall(
        appList: List<String>,
        serials: List<String>,
        disableRestToo: Boolean?,
        pBar: ProgressBar?
    ) {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
    }

    override fun installApk(apkFile: File, packageName: String, packageVersion: String): Boolean {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
        return false
    }

    override fun installSSLCertificate(certFile: File): Boolean {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
        return false
    }

    /**
     * Both version properties return fixed values, "Not present" and 0. No version is read from
     * the gate.
     */
    override val sdkVersion: String
        get() = "Not present"

    override val specificApiVersion: Int
        get() = 0

    override fun changeAppComponentState(packageName: String, packageActivity: String, enabled: Boolean): Boolean {
        LLog.D(LLog.GetLogCategory(), "Called but not used here (yet) - Not yet implemented")
        
        return false
    }
}
