/*
 * Applies device restrictions on Samsung Knox by turning each Restriction value or package list
 * into Knox policy calls. In most setters ENABLED means the feature is blocked and DISABLED means
 * it is allowed. Errors are caught and logged rather than returned. The Knox manager and Helper
 * come lazily from Koin. Firewall rules are parsed from pipe-separated strings that Helper
 * supplies. Proxy setup keeps its ProxyProperties and exclusion lists in fields, so they carry
 * over between calls to setProxyState.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.content.ComponentName
import android.os.Build
import android.widget.ProgressBar
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.backoffice.enums.KnoxVersions
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.objects.AppPackage
import com.pelmerio.mdm.backoffice.objects.WhatsAppRestriction
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.ManagedApp
import com.samsung.android.knox.AppIdentity
import com.samsung.android.knox.EnterpriseDeviceManager
import com.samsung.android.knox.custom.CustomDeviceManager
import com.samsung.android.knox.net.ProxyProperties
import com.samsung.android.knox.net.apn.ApnSettings
import com.samsung.android.knox.net.firewall.DomainFilterRule
import com.samsung.android.knox.net.firewall.Firewall
import com.samsung.android.knox.net.firewall.FirewallResponse
import com.samsung.android.knox.net.firewall.FirewallRule
import goldzweigapps.com.core.collections.isNotNullOrEmpty
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.StringQualifier
import org.koin.java.KoinJavaComponent
import java.io.File
import java.io.FileInputStream
import java.security.cert.CertificateFactory

class KManager: IRestrictions, KoinComponent {

    /**
     * Created on the first ENABLED call to setProxyState and reused by later calls, which
     * overwrite its host, port and exclusion list. It stays null until then, and the `!!` uses
     * further down depend on that creation having happened earlier in the same call.
     */
    private var staticProxy: ProxyProperties? = null
    /**
     * Knox device manager, resolved lazily from Koin under the "kModule" qualifier on first
     * access. Every policy call in this class goes through it. It is not private because the
     * companion helper setPackageUninstallPermission reaches it through a KManager argument.
     */
    val knox: EnterpriseDeviceManager by inject(StringQualifier("kModule"))
    /**
     * Working proxy exclusion list. It is rebuilt on each enabling setProxyState call, with the
     * local entries first and the remote entries appended after them, and is then handed to
     * staticProxy.
     */
    private val exclusionList = ArrayList<String>()
    /**
     * Remote bypass entries read from the stored policy config. They are cleared and refilled on
     * each enabling setProxyState call and then merged into exclusionList.
     */
    private val remoteExclusionList: ArrayList<String> = arrayListOf()
    /**
     * Resolved lazily through Koin's Java entry point. firewallRulesApply uses it both to start a
     * remote sync and to read the four firewall entry lists.
     */
    private val helper: Helper by KoinJavaComponent.inject<Helper>(Helper::class.java)

    /**
     * Enables or disables one component, given as package plus class name, through the Knox
     * application policy. Passing enabled=false disables it. A SecurityException becomes false.
     * Any other exception reaches the caller, which is why setGroupMeSearchState and
     * setWhatsAppRestrictions wrap each call in their own try.
     */
    override fun changeAppComponentState(packageName: String, packageActivity: String, enabled: Boolean): Boolean {
        try {
            val component = ComponentName(packageName, packageActivity)
            LLog.D(LLog.GetLogCategory(), "Changing state of package: $packageName with activity: $packageActivity")
            return knox.applicationPolicy.setApplicationComponentState(component, enabled)
        } catch (se: SecurityException) {
            LLog.E(LLog.GetLogCategory(), "Failed talking with application policy", se)
            return false
        }
    }

    /**
     * Splits the two inputs into a list to take off the prevent-start list and a list to put on
     * it. With block [a, b, c] and restore [b, d], packagesToRestoreCleared becomes [a, c], the
     * filter keeps [b], and the add list becomes [b, d, b]. So a and c are removed from the
     * prevent-start list and b and d are added. Failures are logged and never thrown.
     */
    override fun enforceAppExecution(packagesToBlock: List<String>, packagesToRestore: List<String>, completeExit: Boolean?, progressBar: ProgressBar?) {
        // Stays Unit when an exception occurs before the comparison at the end of the try, so the
        // final log then prints kotlin.Unit instead of true or false.
        var addedToHiddenSystem: Any = Unit
        try {
            val packagesToRestoreCleared = ArrayList<String>()
            for (s in packagesToBlock) {
                if (!packagesToRestore.contains(s)) {
                    packagesToRestoreCleared.add(s)
                }
            }
            // When every entry in packagesToBlock also appears in packagesToRestore, this set is
            // empty and all of packagesToBlock is kept. For example, block [b] and restore [b, d]
            // give [b], then [b, d, b] after the prepend, and nothing is removed.
            val toRestore = packagesToRestoreCleared.toSet()
            var packagesToBlockNew =
                if (toRestore.isEmpty()) packagesToBlock.toList()
                else packagesToBlock.filter {
                    !toRestore.contains(it)
                }
            packagesToBlockNew = packagesToRestore + packagesToBlockNew
            // ifEmpty turns an empty list into null, so the Knox remove call is skipped entirely
            // instead of being called with an empty list.
            val packagesToRemoveActual = packagesToRestoreCleared.ifEmpty {
                null
            }
            packagesToRemoveActual?.let {
                knox.applicationPolicy.removePackagesFromPreventStartBlackList(it)
            }
            // Same pattern for the add call. When it is skipped, addedList falls back to an empty
            // list and nothing is logged as added.
            val packagesToAddActual = packagesToBlockNew.ifEmpty {
                null
            }
            val addedList: List<String> = packagesToAddActual?.let {
                knox.applicationPolicy.addPackagesToPreventStartBlackList(it)
            } ?: emptyList()
            if (addedList.isNotEmpty()) {
                LLog.D(
                    LLog.GetLogCategory(), "[-APP-PREVENT-] Prevent apps from running added to system:\n" +
                            "$addedList"
                )
            }
            // True only when the list returned by the add call matches the whole current
            // prevent-start list in both size and content. A returned list that contains a
            // duplicate fails the size check even when the sets are equal.
            addedToHiddenSystem =
                addedList.size == knox.applicationPolicy.packagesFromPreventStartBlackList.size && addedList.toSet() == knox.applicationPolicy.packagesFromPreventStartBlackList.toSet()
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-APP-PREVENT-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
        }
        LLog.D(
            LLog.GetLogCategory(),
            "[-APP-PREVENT-] enforceAppExecution: $addedToHiddenSystem"
        )
    }

    /**
     * Controls whether packages may be uninstalled, in one of two modes chosen by completeExit.
     * Errors in the normal mode are logged and never thrown.
     */
    override fun enforceAppInstall(packagesToBlock: List<String>, packagesToRestore: List<String>, completeExit: Boolean?, progressBar: ProgressBar?) {
        var addedToHiddenSystem: Any = Unit
        // On a complete exit only the restore list is processed. Each package gets uninstallation
        // enabled and the bar advances by one. The block list is not read and no summary is
        // logged. Exceptions here are not caught.
        if (completeExit == true) {
            LLog.D(LLog.GetLogCategory(), "[-FORCE-INSTALL-] Restoring forced app while uninstalling:\n$packagesToRestore")
            packagesToRestore.forEach {
                knox.applicationPolicy.setApplicationUninstallationEnabled(it)
                progressBar?.incrementProgressBy(1)
            }
        } else {
            // A package named in both lists is added only once, as ENABLED. With block [a, b] and
            // restore [b], the list becomes b ENABLED, then a DISABLED.
            val packageList = arrayListOf<AppPackage>()

            packagesToRestore.forEach {
                packageList.add(AppPackage(it, Restriction.ENABLED))
            }
            packagesToBlock.forEach {
                if (packagesToRestore.contains(it).not()) {
                    packageList.add(AppPackage(it, Restriction.DISABLED))
                }
            }

            try {
                LLog.D(LLog.GetLogCategory(), "[-FORCE-INSTALL-] Force install apps list:\n$packageList")
                // setPackageUninstallPermission maps ENABLED to disabling uninstall and DISABLED
                // to allowing it. The first exception ends the loop, so earlier packages stay
                // changed and later ones are untouched.
                packageList.forEach {
                    setPackageUninstallPermission(this, it.name, it.state)
                }
                addedToHiddenSystem = true
            } catch (e: Exception) {
                LLog.E(
                    LLog.GetLogCategory(), "[-FORCE-INSTALL-] Exception!\n" +
                            "$e\n" +
                            "${e.message}\n" +
                            "${e.cause}", e
                )
            }

            LLog.D(
                LLog.GetLogCategory(),
                "[-FORCE-INSTALL-] enforceAppExecution: $addedToHiddenSystem"
            )
        }
    }

    /**
     * Only logs. No PIN policy is applied.
     */
    override fun enforcePinSecurity(restriction: Restriction) {
        LLog.E(LLog.GetLogCategory(), "[FORCE-PIN] Not implemented")
    }

    /**
     * Builds Knox firewall rules from the four Helper lists, adds all rules that parsed in one
     * call, and then enables the firewall. A malformed entry is logged and skipped without
     * stopping the others. Exceptions from the Knox add or enable calls reach the caller,
     * setFirewallRules.
     */
    fun firewallRulesApply() {
        // The sync is launched on the application scope and not awaited, so the lists read just
        // below hold whatever Helper has at this moment. That may be before this sync finishes.
        PelmerioApp.instance.applicationScope.launch {
            helper.fromRemote("secure firewall rules sync")
        }
        // Index of the next free slot and the count of fully built rules. It advances only after
        // an entry's last setter succeeds, so the slot of a failed entry is reused by the next
        // entry.
        var k = 0

        // Indices 0 to 3 select the allow, deny, redirect and redirect exception lists, as the
        // following code uses them. A list that is null counts as zero entries.
        val firewallAllowList = helper.getFirewallList(0)
        val firewallDenyList = helper.getFirewallList(1)
        val firewallRedirectList = helper.getFirewallList(2)
        val firewallRddExcpList = helper.getFirewallList(3)

        val allowCount = firewallAllowList?.size ?: 0
        val denyCount = firewallDenyList?.size ?: 0
        val redirectCount = firewallRedirectList?.size ?: 0
        val redirectExceptionCount = firewallRddExcpList?.size ?: 0
        // ruleCount is the total entry count and sets the array length. For example, 2 allow, 1 deny, 0
        // redirect and 3 exception entries give 6 slots. Rules fill the array in allow, deny,
        // redirect, redirect exception order, each list keeping its own order. A null list counts
        // as zero entries.
        val ruleCount = allowCount + denyCount + redirectCount + redirectExceptionCount

        // Sized for every entry. The slots left unfilled by skipped entries are all at the end,
        // because k does not move on failure.
        val rules = arrayOfNulls<FirewallRule>(ruleCount)
        LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Have to add $ruleCount rules in firewall")

        // Allow and deny entries: addressType|ip|port|portLocation|app|interface|direction|protocol
        if (allowCount > 0) {
            // The `!!` holds because allowCount is greater than zero only when the list is
            // non-null.
            for (index in firewallAllowList!!.indices) {
                LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Allow list - $index : ${firewallAllowList[index]}")

                val rule = firewallAllowList[index].split("|")

                try {
                    // Reading the last field first leaves the rule untouched when the entry is too short
                    val protocol = rule[7]
                    // Only "*", "0" and "1" create a rule, and "*" and "0" both mean IPv4. Any
                    // other value assigns nothing. On an empty slot the next `!!` then throws, and
                    // the entry is skipped without advancing k.
                    when(rule[0]) {
                        "*" -> rules[k] = FirewallRule(FirewallRule.RuleType.ALLOW, Firewall.AddressType.IPV4)
                        "0" -> rules[k] = FirewallRule(FirewallRule.RuleType.ALLOW, Firewall.AddressType.IPV4)
                        "1" -> rules[k] = FirewallRule(FirewallRule.RuleType.ALLOW, Firewall.AddressType.IPV6)
                    }
                    // Address and port strings go to Knox unchanged, so "*" or a range written in
                    // the entry reaches FirewallRule exactly as given.
                    rules[k]!!.setIpAddress(rule[1])
                    rules[k]!!.setPortNumber(rule[2])

                    // In this block and the following ones, only exactly "*", "0" or "1" is
                    // recognised. Any other code leaves that field at FirewallRule's default and
                    // does not make the entry fail.
                    when(rule[3]) {
                        "*" -> rules[k]!!.setPortLocation(Firewall.PortLocation.ALL)
                        "0" -> rules[k]!!.setPortLocation(Firewall.PortLocation.LOCAL)
                        "1" -> rules[k]!!.setPortLocation(Firewall.PortLocation.REMOTE)
                    }

                    // "*" leaves the application unset so the rule covers every app. Any other
                    // value is taken as a package name.
                    when(rule[4]) {
                        "*" -> LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Apply for all apps")
                        else -> rules[k]!!.setApplication(AppIdentity(rule[4], null))
                    }

                    when(rule[5]) {
                        "*" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS)
                        "0" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.MOBILE_DATA_ONLY)
                        "1" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.WIFI_DATA_ONLY)
                    }

                    when(rule[6]) { // direction
                        "*" -> rules[k]!!.setDirection(Firewall.Direction.ALL)
                        "0" -> rules[k]!!.setDirection(Firewall.Direction.INPUT)
                        "1" -> rules[k]!!.setDirection(Firewall.Direction.OUTPUT)
                    }

                    when(protocol) {
                        "*" -> rules[k]!!.setProtocol(Firewall.Protocol.ALL)
                        "0" -> rules[k]!!.setProtocol(Firewall.Protocol.TCP)
                        "1" -> rules[k]!!.setProtocol(Firewall.Protocol.UDP)
                    }

                    // Reached only when every field was read without an exception, so k counts
                    // only complete rules.
                    k++
                } catch (e: Exception) {
                    LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Error $e")
                    e.printStackTrace()
                }
            }
        } else {
            LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Allow list empty")
        }

        if (denyCount > 0) {
            // Deny entries use the same eight-field layout and the same code mapping as allow
            // entries. Only the rule type differs.
            for (index in firewallDenyList!!.indices) {
                LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] k = $k")
                LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Deny list - $index : ${firewallDenyList[index]}")

                try {
                    // Here the split is inside the try as well, so a failure anywhere in the entry
                    // is caught.
                    val rule = firewallDenyList[index].split("|")
                    val protocol = rule[7]

                    when(rule[0]) {
                        "*" -> rules[k] = FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4)
                        "0" -> rules[k] = FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4)
                        "1" -> rules[k] = FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV6)
                    }
                    rules[k]!!.setIpAddress(rule[1])
                    rules[k]!!.setPortNumber(rule[2])

                    when(rule[3]) {
                        "*" -> rules[k]!!.setPortLocation(Firewall.PortLocation.ALL)
                        "0" -> rules[k]!!.setPortLocation(Firewall.PortLocation.LOCAL)
                        "1" -> rules[k]!!.setPortLocation(Firewall.PortLocation.REMOTE)
                    }

                    when(rule[4]) {
                        "*" -> LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Apply for all apps")
                        else -> rules[k]!!.setApplication(AppIdentity(rule[4], null))
                    }

                    when(rule[5]) {
                        "*" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS)
                        "0" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.MOBILE_DATA_ONLY)
                        "1" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.WIFI_DATA_ONLY)
                    }

                    when(rule[6]) { // direction
                        "*" -> rules[k]!!.setDirection(Firewall.Direction.ALL)
                        "0" -> rules[k]!!.setDirection(Firewall.Direction.INPUT)
                        "1" -> rules[k]!!.setDirection(Firewall.Direction.OUTPUT)
                    }

                    when(protocol) {
                        "*" -> rules[k]!!.setProtocol(Firewall.Protocol.ALL)
                        "0" -> rules[k]!!.setProtocol(Firewall.Protocol.TCP)
                        "1" -> rules[k]!!.setProtocol(Firewall.Protocol.UDP)
                    }

                    k++
                } catch (e: Exception) {
                    LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Error $e")
                    e.printStackTrace()
                }
            }
        } else {
            LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Deny list empty")
        }

        // Redirect entries: ip|port|targetIp|targetPort|app|interface|protocol
        if (redirectCount > 0) {
            for (index in firewallRedirectList!!.indices) {
                LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Redirect list - $index : ${firewallRedirectList[index]}")

                val rule = firewallRedirectList[index].split("|")

                try {
                    // Index 6 is read first, so entries with fewer than seven fields throw before
                    // any slot is touched.
                    val protocol = rule[6]

                    // Redirect rules are always IPv4. No direction or port location is read for
                    // them.
                    rules[k] = FirewallRule(FirewallRule.RuleType.REDIRECT, Firewall.AddressType.IPV4)
                    rules[k]!!.setIpAddress(rule[0])
                    rules[k]!!.setPortNumber(rule[1])
                    rules[k]!!.setTargetIpAddress(rule[2])
                    rules[k]!!.setTargetPortNumber(rule[3])

                    when(rule[4]) {
                        "*" -> LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Apply for all apps")
                        else -> rules[k]!!.setApplication(AppIdentity(rule[4], null))
                    }

                    when(rule[5]) {
                        "*" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS)
                        "0" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.MOBILE_DATA_ONLY)
                        "1" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.WIFI_DATA_ONLY)
                    }

                    when(protocol) {
                        "*" -> rules[k]!!.setProtocol(Firewall.Protocol.ALL)
                        "0" -> rules[k]!!.setProtocol(Firewall.Protocol.TCP)
                        "1" -> rules[k]!!.setProtocol(Firewall.Protocol.UDP)
                    }

                    k++
                } catch (e: Exception) {
                    LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Error $e")
                    e.printStackTrace()
                }

            }
        } else {
            LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Redirect list empty")
        }

        // Redirect exception entries: ip|port|app|interface|protocol
        if (redirectExceptionCount > 0) {
            for (index in firewallRddExcpList!!.indices) {
                LLog.E(LLog.GetLogCategory(), "FIREWALL redirect exception list - $index : ${firewallRddExcpList[index]}")

                val rule = firewallRddExcpList[index].split("|")

                try {
                    val protocol = rule[4]

                    // Redirect exception rules are also always IPv4, with no target address,
                    // direction or port location.
                    rules[k] = FirewallRule(FirewallRule.RuleType.REDIRECT_EXCEPTION, Firewall.AddressType.IPV4)
                    rules[k]!!.setIpAddress(rule[0])
                    rules[k]!!.setPortNumber(rule[1])

                    when(rule[2]) {
                        "*" -> LLog.D(LLog.GetLogCategory(), "Apply for all apps")
                        else -> rules[k]!!.setApplication(AppIdentity(rule[2], null))
                    }

                    when(rule[3]) {
                        "*" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS)
                        "0" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.MOBILE_DATA_ONLY)
                        "1" -> rules[k]!!.setNetworkInterface(Firewall.NetworkInterface.WIFI_DATA_ONLY)
                    }

                    when(protocol) {
                        "*" -> rules[k]!!.setProtocol(Firewall.Protocol.ALL)
                        "0" -> rules[k]!!.setProtocol(Firewall.Protocol.TCP)
                        "1" -> rules[k]!!.setProtocol(Firewall.Protocol.UDP)
                    }

                    k++
                } catch (e: Exception) {
                    LLog.E(LLog.GetLogCategory(), "Error $e")
                    e.printStackTrace()
                }
            }
        } else {
            LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Redirect exception list empty")
        }

        // Only the k rules that were fully built are added
        if (k == 0) {
            LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] No firewall rules to apply")
        } else {
            // copyOf(k) drops the trailing slots that skipped entries left empty. With 6 entries
            // and one of them malformed, k ends at 5 and only the first five rules are logged and
            // added.
            rules.copyOf(k).forEach {
                LLog.E(LLog.GetLogCategory(),"[-FIREWALL-] Rule ${it?.id} to be added: $it")
            }
            // All rules go to Knox in a single call. Only the first response is logged, so the
            // results for the other rules are not shown.
            val responses = knox.firewall.addRules(rules.copyOf(k))
            LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] ADD RULES:\nResult: ${responses[0].result}\nMessage: ${responses[0].message}")
            // The firewall is enabled only when at least one rule was built. With k at 0 its state
            // is left as it was, and only read back below.
            val fwRult = knox.firewall.enableFirewall(true)
            LLog.D(
                LLog.GetLogCategory(), "[-FIREWALL-] ENABLE RULES:\n: ${fwRult.errorCode} - ${fwRult.message} - ${fwRult.result}"
            )
        }

        val isEnabled = knox.firewall.isFirewallEnabled
        LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Firewall state: $isEnabled")
    }

    /**
     * Removes all rules of every type, turns the firewall off, and then reads back the enabled and
     * disabled rule counts and the firewall state for the log. Because every type is cleared, this
     * also drops the rules that setFirewallProxy added.
     */
    override fun firewallRulesClear() {
        LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Clearing current firewall rules!")
        // 15 selects every rule type
        knox.firewall.clearRules(15)
        // Enabling is only switched off after the rules are gone, so the firewall is never on with
        // an empty or partial rule set in between.
        knox.firewall.enableFirewall(false)
        val rulesEnabled = knox.firewall.getRules(15, FirewallRule.Status.ENABLED)
        val rulesDisabled = knox.firewall.getRules(15, FirewallRule.Status.DISABLED)
        LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Firewall rules count = ${rulesEnabled.size + rulesDisabled.size}")
        val isFWEnabled = knox.firewall.isFirewallEnabled
        LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] Firewall state: $isFWEnabled")
    }

    /**
     * A cold flow that queries Knox again on each collection and emits one list. An exception from
     * the Knox call becomes an empty list. The trailing empty catch makes any other upstream
     * failure end the flow quietly, without emitting anything.
     */
    override val allDisabledApps: Flow<List<String>> get() = flow {
        val result: List<String> = try {
            // The Knox list for application state false, copied into a Kotlin list.
            knox.applicationPolicy.getApplicationStateList(false).toList()
        } catch (e: Exception) {
            LLog.D(LLog.GetLogCategory(), "[flow] getAllDisabledApps error!")
            e.printStackTrace()
            emptyList()
        }
        LLog.D(LLog.GetLogCategory(), "[-START-] getAllDisabledApps: $result")
        emit(result)
    }.catch {

    }

    /**
     * Checks the permission with a real write. It asks Knox to allow the camera and reports
     * whether that succeeded, so a successful read also leaves the camera allowed. Any exception
     * reads as false.
     */
    override val apiPermissionState: Boolean get() {
        var itsAllowed: Boolean
        try {
            itsAllowed = knox.restrictionPolicy.setCameraState(true)
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
            itsAllowed = false
        }
        LLog.D(LLog.GetLogCategory(), "[-SDK-] getApiPermissionState result: $itsAllowed")
        return itsAllowed
    }

    /**
     * Maps specificApiVersion through KnoxVersions.lookup. A level with no entry in the lookup
     * gives "Knox Not Supported".
     */
    override val sdkVersion: String get() {
        var sdkName = "Knox Not Supported"
        val apiLevel = specificApiVersion
        val kVerisons = KnoxVersions.lookup[apiLevel]
        if (kVerisons != null) {
            sdkName = kVerisons.sdkName
        }
        return sdkName
    }

    /**
     * A Build.MODEL containing "SM-A032" (case-sensitive match) is reported as -1 without asking
     * Knox. A failing getAPILevel call also gives -1. setApnState treats -1 the same as an old
     * API.
     */
    override val specificApiVersion: Int get() {
        val infoSamsung = Build.MODEL
        return if (infoSamsung.contains("SM-A032", ignoreCase = false)) {
            -1
        } else {
            try {
                EnterpriseDeviceManager.getAPILevel()
            } catch (e: Exception) {
                -1
            }
        }
    }

    /**
     * Installs or updates the APK at the file's absolute path through the Knox application policy
     * and returns the Knox result. packageVersion is not read.
     */
    override fun installApk(apkFile: File, packageName: String, packageVersion: String): Boolean {
        // For this app's own package, installation is enabled first, so the update call that
        // follows is not refused for it.
        if (packageName == PelmerioApp.instance.applicationContext.packageName) {
            // Prepare for pelmerio update -> enable mdm app install state
            knox.applicationPolicy.setApplicationInstallationEnabled(packageName)
        }
        return try {
            LLog.D(LLog.GetLogCategory(), "[-APP-INSTALL-] Installing from location: ${apkFile.absolutePath}")
            // Only SecurityException becomes false. Any other exception reaches the caller.
            knox.applicationPolicy?.updateApplication(apkFile.absolutePath)!!
        } catch (se: SecurityException) {
            LLog.E(LLog.GetLogCategory(), "Failed talking with application policy", se)
            false
        }
    }

    /**
     * Installs a certificate from a file only when the credential storage status is 1. Statuses 2,
     * 3 and any other value, null included, are only logged, and the method returns false.
     */
    override fun installSSLCertificate(certificateFile: File): Boolean {
        var installed = false
        // Null when certificateProvisioning is null. That case falls through to the else branch
        // and is logged as null.
        val credentialStorageStatus: Int? = knox.certificateProvisioning?.credentialStorageStatus
        when (credentialStorageStatus) {
            1 -> {
                LLog.I(
                    LLog.GetLogCategory(), "[- SSL -] -> keystore no error - $credentialStorageStatus"
                )
                try {
                    val fis = FileInputStream(certificateFile)
                    // use closes the stream after parsing and installing. A parse error, a read
                    // error or an install exception is logged, and installed stays false.
                    val result = fis.use {
                        // The file is parsed through the X.509 CertificateFactory, and its DER encoding
                        // is what gets installed under the name Pelmerio.
                        val cert = CertificateFactory.getInstance("X.509").generateCertificate(fis)
                        knox.certificateProvisioning.installCertificateToKeystore(
                            "CERT", cert.encoded, "Pelmerio", null, 1
                        )
                    }
                    LLog.I(
                        LLog.GetLogCategory(), "Install certificate status: $result from $certificateFile"
                    )
                    installed = result
                } catch (e: Exception) {
                    LLog.E(
                        LLog.GetLogCategory(), "Error while installing certificate from $certificateFile", e
                    )
                }
            }
            2 -> LLog.I(
                LLog.GetLogCategory(), "[- SSL -] -> keystore locked - $credentialStorageStatus"
            )
            3 -> LLog.I(
                LLog.GetLogCategory(), "[- SSL -] -> keystore uninitialized - $credentialStorageStatus"
            )
            else -> LLog.I(
                LLog.GetLogCategory(), "[- SSL -] -> keystore status - $credentialStorageStatus"
            )
        }
        return installed
    }

    /**
     * Only logs. No call policy is applied.
     */
    override fun manageCallFunction() {
        LLog.D(LLog.GetLogCategory(), "[-CALLS-] manageCallFunction result: Not yet implemented")
    }

    /**
     * Loosens several lockdowns and re-allows uninstalling a fixed set of packages. runBlocking
     * holds the calling thread until the block finishes on the main dispatcher. The single try
     * means the first call that throws skips all the calls after it.
     */
    override suspend fun removeDefaultRestrictions(bar: ProgressBar?) {
        runBlocking(Dispatchers.Main) {
            try {
                // USB allows charging only (such as Android Auto):
                knox.restrictionPolicy.setUsbMediaPlayerAvailability(true)
                // Disable device admin when uninstall:
                knox.setAdminRemovable(true)
                // Allow battery saver:
                knox.applicationPolicy.isBatterySaverAllowed = true
                // Allow install from unknown sources:
                knox.restrictionPolicy.setAllowNonMarketApps(true)
                // Allow factory reset:
                knox.restrictionPolicy.allowFactoryReset(true)
                // Allow safe mode:
                knox.restrictionPolicy.allowSafeMode(true)
                // Allow task manager
                knox.kioskMode.allowTaskManager(true)
                // Allow app uninstall
                knox.applicationPolicy.setApplicationUninstallationEnabled("com.whatsapp")
                // The same uninstall-enabling call is repeated for each fixed package name.
                // Failure on any one of them stops the rest.
                knox.applicationPolicy.setApplicationUninstallationEnabled("com.google.android.youtube")
                knox.applicationPolicy.setApplicationUninstallationEnabled("com.groupme.android")
                knox.applicationPolicy.setApplicationUninstallationEnabled("com.samsung.android.scs")
            } catch (e: Exception) {
                LLog.E(
                    LLog.GetLogCategory(), "Exception!\n" +
                            "$e\n" +
                            "${e.message}\n" +
                            "${e.cause}", e
                )
            }
        }
    }

    /**
     * ENABLED turns USB debugging off and DISABLED turns it on. The Knox result is only logged and
     * stays false when an exception occurs.
     */
    override fun setADBState(restriction: Restriction) {
        var allowADB = false
        try {
            when (restriction) {
                Restriction.ENABLED -> {
                    allowADB = knox.restrictionPolicy.setUsbDebuggingEnabled(false)
                }
                Restriction.DISABLED -> {
                    allowADB = knox.restrictionPolicy.setUsbDebuggingEnabled(true)
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-ADB-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
        }
        LLog.D(LLog.GetLogCategory(), "[-ADB-] setADBState result: $allowADB -> $restriction")
    }

    override fun setApnState(isV4Allowed: Boolean, isV6Allowed: Boolean): Unit? {
        var resultFinal: Any = Unit
        // Packs the request into one code: 4 when only IPv4 is allowed, 6 when only IPv6 is
        // allowed, and 0 when both or neither are allowed. With v4 true and v6 false, toRestrict
        // is 4 and toRestrict2 stays 4.
        val toRestrict = if (isV4Allowed && !isV6Allowed) 4 else 0
        val toRestrict2 = if (!isV4Allowed && isV6Allowed) 6 else toRestrict
        try {
            val apnSettingsPolicy = knox.apnSettingsPolicy
            // When reading the preferred APN fails, the method returns at once, skipping the
            // result log at the end.
            val apn: ApnSettings = try {
                apnSettingsPolicy.preferredApnSettings
            } catch (e: Exception) {
                LLog.E(LLog.GetLogCategory(), "[-APN-] Could not read APN settings")
                e.printStackTrace()
                return Unit
            }
            val protocol: String = apn.protocol
            var canChangeApn = false
            // Only three combinations of current protocol and request lead to a change: IPV4V6
            // when IPv6 is not allowed, IP when both are allowed, and IPV6 when only IPv4 is
            // allowed. For example, a current "IP" with only IPv4 allowed matches none and
            // returns.
            if (protocol == "IPV4V6" && isV6Allowed.not()) {
                canChangeApn = true
            } else if (protocol == "IP" && isV4Allowed && isV6Allowed) {
                canChangeApn = true
            } else if (protocol == "IPV6" && isV4Allowed && isV6Allowed.not()) {
                canChangeApn = true
            }
            if (!canChangeApn) {
                LLog.D(LLog.GetLogCategory(), "[-APN-] Changes to apn not requested")
                return Unit
            }
            LLog.D(LLog.GetLogCategory(), "[-APN-] Changes to apn are needed")
            // Each field in this log reads preferredApnSettings from Knox again, and the password
            // is masked.
            LLog.D(LLog.GetLogCategory(), "[-APN-] Provider configuration: " +
                        "\nId: ${apnSettingsPolicy.preferredApnSettings.id}" +
                        "\nName: ${apnSettingsPolicy.preferredApnSettings.name}" +
                        "\nApn: ${apnSettingsPolicy.preferredApnSettings.apn}" +
                        "\nMCC: ${apnSettingsPolicy.preferredApnSettings.mcc}" +
                        "\nMNC: ${apnSettingsPolicy.preferredApnSettings.mnc}" +
                        "\nUser: ${apnSettingsPolicy.preferredApnSettings.user}" +
                        "\nServer: ${apnSettingsPolicy.preferredApnSettings.server}" +
                        "\nPassword: ***" +
                        "\nProxy: ${apnSettingsPolicy.preferredApnSettings.proxy}" +
                        "\nPort: ${apnSettingsPolicy.preferredApnSettings.port}" +
                        "\nMmsProxy: ${apnSettingsPolicy.preferredApnSettings.mmsProxy}" +
                        "\nMMSC: ${apnSettingsPolicy.preferredApnSettings.mmsc}" +
                        "\nType: ${apnSettingsPolicy.preferredApnSettings.type}" +
                        "\nAuthType: ${apnSettingsPolicy.preferredApnSettings.authType}" +
                        "\nIP Type: ${apnSettingsPolicy.preferredApnSettings.protocol}")
            // Levels of 20 and below never change the protocol. This includes -1 from
            // specificApiVersion.
            if (specificApiVersion <= 20) {
                LLog.E(LLog.GetLogCategory(), "[-APN-] Api old. Cannot change apn protocol.")
            } else {
                when (toRestrict2) {
                    4 -> {
                        apn.protocol = "IP"
                        apn.roamingProtocol = "IP"
                    }
                    6 -> {
                        apn.protocol = "IPV6"
                        apn.roamingProtocol = "IPV6"
                    }
                    else -> {
                        apn.protocol = "IPV4V6"
                        apn.roamingProtocol = "IPV4V6"
                    }
                }
                try {
                    // The modified copy read earlier is written back. A false result or an
                    // exception is only logged and does not change resultFinal.
                    val startUpdateApnSettings = apnSettingsPolicy.updateApnSettings(apn)
                    if (startUpdateApnSettings) {
                        LLog.D(LLog.GetLogCategory(), "[-APN-] Success -> settings updated")
                    } else {
                        LLog.D(LLog.GetLogCategory(), "[-APN-] Fail -> settings not updated")
                    }
                } catch (e: Exception) {
                    LLog.E(
                        LLog.GetLogCategory(), "[-APN-] Error: ${e.message} - ${e.cause}"
                    )
                }
            }
        } catch (e: Exception) {
            val exceptionError = "[-APN-] Exception!" +
                    "\nError: $e" +
                    "\nMessage: ${e.message}" +
                    "\nCause: ${e.cause}"
            LLog.E(LLog.GetLogCategory(), exceptionError)
            // resultFinal is only logged. The method returns Unit on every path.
            resultFinal = false
        }
        LLog.D(
            LLog.GetLogCategory(), "[-APN-] setApnState result: $resultFinal -> " +
                    "${Restriction.ENABLED} -> v4: $isV4Allowed / v6: $isV6Allowed")
        return Unit
    }

    /**
     * In builds where BUILD_VARIANT is true, asks Knox to exempt this app from battery
     * optimization and to add it to the force-stop blacklist. When it is false, both steps are
     * skipped. The results are only logged.
     */
    override fun setBatteryState() {
        val addedToBatteryOptimizationWhiteList: Int
        val addedToForceStopBlackList: Boolean?
        when (Constants.BUILD_VARIANT) {
            false -> {
                LLog.D(
                    LLog.GetLogCategory(), "[-BATTERY-] MDM is debug apk so no need to block us from being stopped"
                )
                // The final log treats 0 as success, so the skipped path reports the whitelist
                // step as true.
                addedToBatteryOptimizationWhiteList = 0
                addedToForceStopBlackList = false
            }
            else -> {
                addedToBatteryOptimizationWhiteList = try {
                    // This reads EnterpriseDeviceManager.getAPILevel directly rather than
                    // specificApiVersion, so the model override does not apply here. Below level
                    // 20, or on an exception, the result is 1, which the log shows as false.
                    if (EnterpriseDeviceManager.getAPILevel() >= 20) {
                        knox.applicationPolicy.addPackageToBatteryOptimizationWhiteList(AppIdentity(PelmerioApp.applicationContext().packageName, null))
                    } else {
                        LLog.D(
                            LLog.GetLogCategory(), "[-BATTERY-] Battery optimization whitelist not supported or too old api"
                        )
                        1
                    }
                } catch (us: Exception) {
                    LLog.E(
                        LLog.GetLogCategory(), "Exception!\n" +
                                "$us\n" +
                                "${us.message}\n" +
                                "${us.cause}", us
                    )
                    1
                }

                // Same level check as above. An old level or an exception gives false.
                addedToForceStopBlackList = try {
                    if (EnterpriseDeviceManager.getAPILevel() >= 20) {
                        knox.applicationPolicy.addPackagesToForceStopBlackList(
                            listOf(PelmerioApp.instance.applicationContext.packageName)
                        )
                    } else {
                        LLog.D(LLog.GetLogCategory(), "[-BATTERY-] Force stop blacklist not supported or too old api")
                        false
                    }
                } catch (e: Exception) {
                    LLog.E(
                        LLog.GetLogCategory(), "Exception!\n" +
                                "$e\n" +
                                "${e.message}\n" +
                                "${e.cause}", e
                    )
                    false
                }
            }
        }
        LLog.D(
            LLog.GetLogCategory(), "[-BATTERY-] setBatteryState: " +
                    "addSelfToBatteryOptimizationWhiteList result -> ${addedToBatteryOptimizationWhiteList == 0}" +
                    ", addSelfToForceStopBlackList result -> $addedToForceStopBlackList"
        )
    }

    /**
     * ENABLED adds this app to the clear-data blacklist and DISABLED removes it. An exception
     * makes the logged result false.
     */
    override fun setClearDataState(s: Restriction) {
        val appsList = arrayListOf(PelmerioApp.applicationContext().packageName)
        val clearDataState = try {
            when (s) {
                Restriction.ENABLED -> {
                    knox.applicationPolicy.addPackagesToClearDataBlackList(appsList)
                }
                Restriction.DISABLED -> {
                    knox.applicationPolicy.removePackagesFromClearDataBlackList(appsList)
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-DATA-CLEAR-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
            false
        }
        LLog.D(LLog.GetLogCategory(), "[-DATA-CLEAR-] setClearDataState result: $clearDataState -> $appsList -> $s")
    }

    /**
     * ENABLED disables the Google Play services MdmDeviceAdminReceiver component and DISABLED
     * enables it again. changeAppComponentState already turns SecurityException into false, so
     * this catch sees only other failures.
     */
    override fun setFactoryResetGoogleState(s: Restriction) {
        var allowFacResetGoogle = false
        try {
            when (s) {
                Restriction.ENABLED -> {
                    allowFacResetGoogle = changeAppComponentState(
                        "com.google.android.gms", "com.google.android.gms.mdm.receivers.MdmDeviceAdminReceiver", false
                    )
                }
                Restriction.DISABLED -> {
                    allowFacResetGoogle = changeAppComponentState(
                        "com.google.android.gms", "com.google.android.gms.mdm.receivers.MdmDeviceAdminReceiver", true
                    )
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-WIPE-GOOG-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
        }
        LLog.D(LLog.GetLogCategory(), "[-WIPE-GOOG-] setFactoryResetGoogleState result: $allowFacResetGoogle -> $s")
    }

    /**
     * Always returns false, and Knox is not called.
     */
    override fun setFactoryResetProtection(restriction: Restriction): Boolean {
        LLog.E(LLog.GetLogCategory(), "[FRP] Not implemented on Samsung")
        return false
    }

    /**
     * ENABLED forbids factory reset and DISABLED allows it. The safe call in the ENABLED branch
     * can leave the logged result null.
     */
    override fun setFactoryResetState(s: Restriction) {
        var allowFacReset: Boolean? = false
        try {
            when (s) {
                Restriction.ENABLED -> {
                    allowFacReset = knox.restrictionPolicy?.allowFactoryReset(false)
                }
                Restriction.DISABLED -> {
                    allowFacReset = knox.restrictionPolicy.allowFactoryReset(true)
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-WIPE-FACT-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
            allowFacReset = false
        }
        LLog.D(LLog.GetLogCategory(), "[-WIPE-FACT-] setFactoryResetState result: $allowFacReset -> $s")
    }

    /**
     * For each package, adds three firewall rules and one domain filter rule, then enables the
     * firewall and logs every rule by status. Two packages give six firewall rules and two domain
     * filter rules. Only the domain filter call has its exceptions caught here.
     */
    override fun setFirewallProxy(packageNames: List<String>) {
        val fwRules = arrayListOf<FirewallRule>()
        val domains = arrayListOf<String>()
        domains.add("*.googlezip.net")
        val fwFilter = arrayListOf<DomainFilterRule>()

        packageNames.forEach {
            // Blocks all IPv6 traffic of the app, with address and port both set to the wildcard.
            val disableIp6 = FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV6)
            disableIp6.application = AppIdentity(it, null)
            disableIp6.ipAddress = "*"
            disableIp6.portNumber = "*"
            fwRules.add(disableIp6)

            // Blocks outgoing IPv4 traffic to port 53 for the app. No protocol is set, so
            // FirewallRule's default protocol applies.
            val disableUdp = FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4)
            disableUdp.application = AppIdentity(it, null)
            disableUdp.ipAddress = "*"
            disableUdp.portNumber = "53"
            disableUdp.direction = Firewall.Direction.OUTPUT
            fwRules.add(disableUdp)

            // Redirects all IPv4 traffic of the app, for any address and port, on all networks and
            // protocols, to loopback port 33435.
            val enableTcp = FirewallRule(FirewallRule.RuleType.REDIRECT, Firewall.AddressType.IPV4)
            enableTcp.application = AppIdentity(it, null)
            enableTcp.networkInterface = Firewall.NetworkInterface.ALL_NETWORKS
            enableTcp.protocol = Firewall.Protocol.ALL
            enableTcp.ipAddress = "*"
            enableTcp.portNumber = "*"
            enableTcp.targetIpAddress = "127.0.0.1"
            enableTcp.targetPortNumber = "33435"
            fwRules.add(enableTcp)

            // All domain filter rules share one domains list object holding the single wildcard
            // entry, along with the same two DNS server addresses.
            fwFilter.add(DomainFilterRule(AppIdentity(it, null), domains, null, "8.8.8.8", "8.8.4.4"))
        }

        // fwRules is empty only when packageNames is empty.
        if (fwRules.isEmpty()) {
            LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] No firewall rules to apply")
        } else {
            fwRules.forEach {
                LLog.E(LLog.GetLogCategory(),"[-FIREWALL-] Rule ${it.id} to be added: $it")
            }
            // Only the first response is logged, so the results for the other rules are not shown.
            val responses = knox.firewall.addRules(fwRules.toTypedArray())
            LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] ADD RULES:\nResult: ${responses[0].result}\nMessage: ${responses[0].message}")
        }

        try {
            // Called even when fwFilter is empty. Only the first response decides whether SUCCESS
            // or FAIL is logged.
            val responses: Array<FirewallResponse> = knox.firewall.addDomainFilterRules(fwFilter)
            if (FirewallResponse.Result.SUCCESS == responses[0].result) {
                LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] FirewallResponse.Result.SUCCESS")
            } else {
                LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] FirewallResponse.Result.FAIL")
            }
        } catch (e: SecurityException) {
            LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Firewall permission missing")
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Firewall exception${e.message}")
        }

        // The firewall is enabled on every path, even when no package was given.
        val fwRule = knox.firewall.enableFirewall(true)
        LLog.D(
            LLog.GetLogCategory(), "[-FIREWALL-] ENABLE RULES:\n: ${fwRule.errorCode} -" +
                    "\n${fwRule.message} -" +
                    "\n${fwRule.result}"
        )

        // Type mask 15 selects every rule type. The three status reads are used only for the logs
        // below.
        val rulesEnabled = knox.firewall.getRules(15, FirewallRule.Status.ENABLED)
        val rulesDisabled = knox.firewall.getRules(15, FirewallRule.Status.DISABLED)
        val rulesPending = knox.firewall.getRules(15, FirewallRule.Status.PENDING)


        rulesEnabled.forEach {
            LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Firewall rule active: $it")
        }
        rulesDisabled.forEach {
            LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Firewall rule inactive: $it")
        }
        rulesPending.forEach {
            LLog.E(LLog.GetLogCategory(), "[-FIREWALL-] Firewall rule pending: $it")
        }
    }

    /**
     * Dispatches to firewallRulesApply or firewallRulesClear. The logged result is true when
     * neither throws and Unit when one does.
     */
    override suspend fun setFirewallRules(state: Restriction) {
        val result: Any = try {
            when (state) {
                Restriction.ENABLED -> {
                    firewallRulesApply()
                }
                Restriction.DISABLED -> {
                    firewallRulesClear()
                }
            }
            true
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-FIREWALL-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
            Unit
        }
        LLog.D(LLog.GetLogCategory(), "[-FIREWALL-] setFirewallRules: $result")
    }

    /**
     * For each configured GroupMe activity, ENABLED disables the component and DISABLED enables
     * it. Each component has its own try, so one failure does not stop the others.
     */
    override fun setGroupMeSearchState(s: Restriction) {
        Preferences.group_me_activities.forEach {
            try {
                val status = changeAppComponentState("com.groupme.android", it, s != Restriction.ENABLED)
                LLog.D(LLog.GetLogCategory(), "[-GROUPME-] Changing $it complete with result: $status")
            } catch (e: Exception) {
                LLog.E(LLog.GetLogCategory(), "[-GROUPME-] Error while setting status on $it for GroupMe")
                e.printStackTrace()
            }
        }

    }

    /**
     * ENABLED forbids tethering and DISABLED allows it. The Knox result is only logged.
     */
    override fun setHotspotState(s: Restriction) {
        var hotspotState = false
        try {
            when (s) {
                Restriction.ENABLED -> {
                    hotspotState = knox.restrictionPolicy.setTethering(false)
                }
                Restriction.DISABLED -> {
                    hotspotState = knox.restrictionPolicy.setTethering(true)
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-HOTSPOT-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
        }
        LLog.D(LLog.GetLogCategory(), "[-HOTSPOT-] setHotspotState result: $hotspotState -> $s")
    }

    /**
     * Sets the mobile data state through CustomDeviceManager instead of the enterprise device
     * manager.
     */
    override fun setMobileDataRestricted(s: Restriction): Boolean {
        return try {
            CustomDeviceManager.getInstance().settingsManager.apply {
                // As with the other setters, DISABLED turns mobile data off and ENABLED turns it
                // on. The returned true only means no exception was thrown, not that the state
                // changed.
                if (s == Restriction.DISABLED) {
                    setMobileDataState(false)
                    LLog.I(LLog.GetLogCategory(), "[KPU] Mobile data should be OFF")
                } else {
                    setMobileDataState(true)
                    LLog.I(LLog.GetLogCategory(), "[MDS] Mobile data should be ON")
                }
            }
            true
        } catch (se: Exception) {
            LLog.E(LLog.GetLogCategory(), "[MDS] Could not force mobile data off")
            false
        }
    }

    /**
     * ENABLED forbids multiple users and DISABLED allows them. The error log here carries only the
     * message text, without the exception object.
     */
    override fun setMultiUserState(s: Restriction) {
        var multiUserState = false
        try {
            when (s) {
                 Restriction.ENABLED -> {
                     multiUserState = knox.multiUserManager.allowMultipleUsers(false)
                }
                Restriction.DISABLED -> {
                     multiUserState = knox.multiUserManager.allowMultipleUsers(true)
                }
            }
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-MULTI-USER-] Exception!\n" +
                    "$e\n" +
                    "${e.message}\n" +
                    "${e.cause}")
        }
        LLog.D(LLog.GetLogCategory(), "[-MULTI-USER-] setMultiUserState result: $multiUserState -> $s")
    }

    /**
     * ENABLED forbids OTA upgrades and DISABLED allows them. The Knox result is only logged.
     */
    override fun setOsOtaUpdateState(s: Restriction) {
        var osOtaUpdateState = false
        try {
            when (s) {
                 Restriction.ENABLED -> {
                     osOtaUpdateState = knox.restrictionPolicy.allowOTAUpgrade(false)
                 }
                 Restriction.DISABLED -> {
                     osOtaUpdateState = knox.restrictionPolicy.allowOTAUpgrade(true)
                 }
            }
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-OS-UPD-] Exception!\n" +
                    "$e\n" +
                    "${e.message}\n" +
                    "${e.cause}", e)
        }
        LLog.D(LLog.GetLogCategory(), "[-OS-UPD-] setOsOtaUpdateState result: $osOtaUpdateState -> $s")
    }

    /**
     * Enables installation for each package except this app, whatever its packageState. Each
     * package has its own try, so one failure is logged and the loop continues.
     */
    override suspend fun setPackageInstallState(packages: List<ManagedApp>) {
        val progressBar: ProgressBar? = null
        packages.forEach {
            // Skip the MDM's own package
            if (it.packageName == PelmerioApp.applicationContext().packageName) {
                LLog.D(LLog.GetLogCategory(), "[-APPCONTROL-] MDM package detected! Ignore state change...")
                return@forEach
            }
            try {
                knox.applicationPolicy.setApplicationInstallationEnabled(it.packageName)
                // The progress update is switched to the main dispatcher because ProgressBar is a
                // view.
                withContext(Dispatchers.Main) {
                    progressBar?.incrementProgressBy(1)
                }
            } catch (e: Exception) {
                LLog.E(
                    LLog.GetLogCategory(), "[-APPCONTROL-] Error while changing app status for ${it.packageName} to ${it.packageState}!\n" +
                            "$e\n" +
                            "${e.message}\n" +
                            "${e.cause}", e
                )
            }
        }
    }

    /**
     * Disables uninstallation of the package named in allowRemoval. The log always tags the result
     * ENABLED, and the result is false only when an exception occurs.
     */
    override fun setPackageRemovable(allowRemoval: String) {
        val uninstallState = try {
            knox.applicationPolicy.setApplicationUninstallationDisabled(allowRemoval)
            true
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-PACK-UNINSTALL-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
            false
        }
        LLog.D(LLog.GetLogCategory(), "[-PACK-UNINSTALL-] setPackageRemovable result: $uninstallState -> $allowRemoval -> ${Restriction.ENABLED}")
    }

    /**
     * A packageState of true enables the package. false or null disables it. The Play Store and
     * YouTube have dedicated Knox calls, and every other package uses the generic enable or
     * disable call. Each package has its own try.
     */
    override suspend fun setPackageState(packageStateList: List<ManagedApp>, progressBar: ProgressBar?) {
        packageStateList.forEach {
            // This app's own package is skipped, so the list can never disable the app applying
            // it.
            if (it.packageName == PelmerioApp.applicationContext().packageName) {
                LLog.D(LLog.GetLogCategory(), "[-APPCONTROL-] MDM package detected! Ignore state change...")
                return@forEach
            }

            try {
                // The progress bar advances only on the enabling path. Disabled packages, skipped
                // packages and failures do not move it.
                if (it.packageState == true)
                    when (it.packageName) {
                        "com.android.vending" -> {
                            knox.applicationPolicy.enableAndroidMarket()
                            withContext(Dispatchers.Main) {
                                progressBar?.incrementProgressBy(1)
                            }
                        }
                        "com.google.android.youtube" -> {
                            knox.applicationPolicy.enableYouTube()
                            withContext(Dispatchers.Main) {
                                progressBar?.incrementProgressBy(1)
                            }
                        }
                        else -> {
                            knox.applicationPolicy.setEnableApplication(it.packageName)
                            withContext(Dispatchers.Main) {
                                progressBar?.incrementProgressBy(1)
                            }
                        }
                    }
                else
                    when (it.packageName) {
                        "com.android.vending" -> {
                            knox.applicationPolicy.disableAndroidMarket()
                        }
                        "com.google.android.youtube" -> {
                            knox.applicationPolicy.disableYouTube()
                        }
                        else -> {
                            knox.applicationPolicy.setDisableApplication(it.packageName)
                        }
                    }
            } catch (e: Exception) {
                LLog.E(
                    LLog.GetLogCategory(), "[-APPCONTROL-] Error while changing app status for ${it.packageName} to ${it.packageState}!\n" +
                            "$e\n" +
                            "${e.message}\n" +
                            "${e.cause}", e
                )
            }
        }
    }

    /**
     * Points the Knox global proxy at loopback when ENABLED, and removes it when DISABLED. Each
     * stage has its own try, and a failure in either of the first two stages returns without
     * setting a proxy.
     */
    override suspend fun setProxyState(restriction: Restriction, directConnection: Boolean, portInput: Int) {
        // Duplicate Liv
        val imei = GlobalSharedPreferences.getBoolean("DUPLICATE_IMEI", false)

        // Logs the requested direction before any Knox call.
        LLog.D(LLog.GetLogCategory("[-PROXY-]"), if (restriction == Restriction.ENABLED) "[-PROXY-] Enable proxy" else "[-PROXY-] Disable proxy")
        try {
            when (restriction) {
                Restriction.ENABLED -> {
                    // The object is created once and kept. Later enabling calls reuse it and
                    // overwrite its host, port and exclusion list.
                    if (staticProxy == null) {
                        staticProxy = ProxyProperties()
                    }
                }
                Restriction.DISABLED -> {
                    // On API 22 and below, disabling clears every firewall rule type rather than
                    // the global proxy. On newer APIs the global proxy is set to null. Either way
                    // the method returns early.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                        knox.firewall.clearRules(15)
                    else
                        knox.globalProxy.setGlobalProxy(null)
                    // Only a check for the log. Nothing is retried when a proxy is still set.
                    if (knox.globalProxy.globalProxy != null) {
                        LLog.D(LLog.GetLogCategory("[-PROXY-]"), "[-PROXY-] Proxy still active: ${knox.globalProxy.globalProxy.hostname}")
                    }
                    return
                }
            }
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory("[-PROXY-]"), "[-PROXY-] Exception!\n" +
                    "$e\n" +
                    "${e.message}\n" +
                    "${e.cause}", e)
            return
        }

        try {
            // Cleared first, so repeated calls do not pile up duplicate local entries.
            exclusionList.clear()
            exclusionList.addAll(Preferences.EXCLUSION_LIST)
            LLog.D(LLog.GetLogCategory("[-PROXY-]"), "[-PROXY-] Proxy exclusion local -> $exclusionList")

            remoteExclusionList.clear()
            // firstOrNull takes only the first emission of the policy config flow and suspends
            // until it arrives. A null config or a null field leaves the remote list empty.
            val policyConfig = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._full_bypass_proxy_knox
            policyConfig?.let { remoteExclusionList.addAll(it) }
            LLog.D(LLog.GetLogCategory("[-PROXY-]"), "[-PROXY-] Proxy exclusion remote -> $remoteExclusionList")
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory("[-PROXY-]"), "[-PROXY-] Exception!\n" +
                    "$e\n" +
                    "${e.message}\n" +
                    "${e.cause}", e)
            return
        }

        try {
            // Remote entries are appended after the local ones, and duplicates between the two
            // lists are kept.
            if (remoteExclusionList.isNotNullOrEmpty())
                exclusionList.addAll(remoteExclusionList)
            LLog.D(LLog.GetLogCategory(), "[-PROXY-] Proxy exclusion list -> $exclusionList")

            staticProxy!!.hostname = "127.0.0.1"
            // && binds before ||, so the port is 23445 when DUPLICATE_IMEI is set, or when
            // directConnection is true and portInput is not zero. Otherwise it is 23435. With the
            // flag false, directConnection true and portInput 0, the port is 23435. Only whether
            // portInput is zero matters, never its value.
            staticProxy!!.portNumber = if (imei || directConnection && portInput != 0) {
                // Duplicate Liv
                23445
            } else {
                23435
            }
            staticProxy!!.exclusionList = exclusionList
            LLog.D(LLog.GetLogCategory("[-PROXY-]"), "[-PROXY-] Proxy setup -> ${staticProxy?.hostname} : ${staticProxy?.portNumber}")

            // Clear exclusion list
            try {
                // Clears the exclusions on the proxy that is currently set before it is replaced.
                // When no proxy is set this throws, and the throw is logged as the list already
                // being empty.
                knox.globalProxy.globalProxy.exclusionList.clear()
            } catch (e: Exception) {
                LLog.D(LLog.GetLogCategory("[-PROXY-]"), "[-PROXY-] ExclusionList already empty. No need to clean...")
            }

            // Isto que faz o proxy para o SDK Knox
            val setupProxyState = knox.globalProxy.setGlobalProxy(staticProxy)
            // Logs the Knox result of setting the proxy.
            LLog.D(LLog.GetLogCategory("[-PROXY-]"), "[-PROXY-] Proxy setup result: $setupProxyState")

            // Reads the exclusion list back from Knox to show what was actually stored.
            LLog.D(LLog.GetLogCategory(), "[-PROXY-] Proxy setup exclusion: ${knox.globalProxy.globalProxy.exclusionList}")

        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory("[-PROXY-]"), "[-PROXY-] Exception!\n" +
                    "$e\n" +
                    "${e.message}\n" +
                    "${e.cause}", e)
        }
    }

    /**
     * ENABLED blocks SD card access and DISABLED allows it. The Knox result is only logged.
     */
    override fun setSDCardAccessibilityState(s: Restriction) {
        var sdCardState = false
        try {
            when (s) {
                Restriction.ENABLED -> {
                    sdCardState = knox.restrictionPolicy.setSdCardState(false)
                }
                Restriction.DISABLED -> {
                    sdCardState = knox.restrictionPolicy.setSdCardState(true)
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-SDCARD-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
        }
        LLog.D(LLog.GetLogCategory(), "[-SDCARD-] setSDCardAccessibilityState result: $sdCardState -> $s")
    }

    /**
     * ENABLED forbids safe mode and DISABLED allows it. The safe call in the ENABLED branch can
     * leave the logged result null.
     */
    override fun setSafeModeState(s: Restriction) {
        var allowSafeMode: Boolean? = false
        try {
            when (s) {
                Restriction.ENABLED -> {
                    allowSafeMode = knox.restrictionPolicy?.allowSafeMode(false)
                }
                Restriction.DISABLED -> {
                    allowSafeMode = knox.restrictionPolicy.allowSafeMode(true)
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-SAFE-MODE-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
            allowSafeMode = false
        }
        LLog.D(LLog.GetLogCategory(), "[-SAFE-MODE-] setSafeModeState result: $allowSafeMode -> $s")
    }

    /**
     * ENABLED makes the device admin non-removable and DISABLED makes it removable.
     * removeDefaultRestrictions sets the same flag to removable.
     */
    override fun setStatusDeviceAdminState(s: Restriction) {
        var setRemovable = false
        try {
            when (s) {
                Restriction.ENABLED -> {
                    setRemovable = knox.setAdminRemovable(false)
                }
                Restriction.DISABLED -> {
                    setRemovable = knox.setAdminRemovable(true)
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-DEVADMIN-TOGGLE-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
        }
        LLog.D(LLog.GetLogCategory(), "[-DEVADMIN-TOGGLE-] setStatusDeviceAdminState result: $setRemovable -> $s")
    }

    /**
     * ENABLED blocks the task manager and DISABLED allows it, through the kiosk mode policy.
     */
    override fun setTaskManagerState(s: Restriction) {
        var allowTaskManager = false
        try {
            when (s) {
                Restriction.ENABLED -> {
                    allowTaskManager = knox.kioskMode.allowTaskManager(false)
                }
                Restriction.DISABLED -> {
                    allowTaskManager = knox.kioskMode.allowTaskManager(true)
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-TASKMAN-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
        }
        LLog.D(LLog.GetLogCategory(), "[-TASKMAN-] setTaskManagerState result: $allowTaskManager -> $s")
    }

    /**
     * ENABLED forbids installs from unknown sources and DISABLED allows them. The logged result
     * stays Unit when an exception occurs.
     */
    override fun setUnknownSourcesState(s: Restriction) {
        var allowUnknownSources: Any = Unit
        try {
            when (s) {
                Restriction.ENABLED -> {
                    allowUnknownSources = knox.restrictionPolicy.setAllowNonMarketApps(false)
                }
                Restriction.DISABLED -> {
                    allowUnknownSources = knox.restrictionPolicy.setAllowNonMarketApps(true)
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-UNK-SOURCE-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
        }
        LLog.D(LLog.GetLogCategory(), "[-UNK-SOURCE-] setUnknownSourcesState result : $allowUnknownSources -> $s")

    }

    /**
     * The video and status activity lists are each controlled by their own field of the
     * restriction. For each list, ENABLED disables every component in it and DISABLED enables
     * them. Each component has its own try.
     */
    override fun setWhatsAppRestrictions(whatsAppRestriction: WhatsAppRestriction) {
        LLog.D(LLog.GetLogCategory(), "[-WHATSAPP-] Restrictions: $whatsAppRestriction")
        Preferences.whatsapp_video_activities.forEach {
            try {
                val status = changeAppComponentState("com.whatsapp", it, whatsAppRestriction.wAppVideosState != Restriction.ENABLED)
                LLog.D(LLog.GetLogCategory(), "[-WHATSAPP-] Changing $it complete with result: $status")
            } catch (e: Exception) {
                LLog.E(LLog.GetLogCategory(), "[-WHATSAPP-] Error while setting status on whatsapp video preview!${e.message}")
            }
        }
        Preferences.whatsapp_status_activities.forEach {
            try {
                val status = changeAppComponentState("com.whatsapp", it, whatsAppRestriction.wAppStatusState != Restriction.ENABLED)
                LLog.D(LLog.GetLogCategory(), "[-WHATSAPP-] Changing $it complete with result: $status")
            } catch (e: Exception) {
                LLog.E(LLog.GetLogCategory(), "Error while setting status on whatsapp video preview!${e.message}")
            }
        }
    }

    /**
     * ENABLED forbids changing the Wi-Fi state and DISABLED allows it. The Knox result is only
     * logged.
     */
    override fun setWifiState(s: Restriction) {
        var setWifiState = false
        try {
            when (s) {
                Restriction.ENABLED -> {
                    setWifiState = knox.wifiPolicy.setWifiStateChangeAllowed(false)
                }
                Restriction.DISABLED -> {
                    setWifiState = knox.wifiPolicy.setWifiStateChangeAllowed(true)
                }
            }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "[-WIFI-CONTROL-] Exception!\n" +
                        "$e\n" +
                        "${e.message}\n" +
                        "${e.cause}", e
            )
        }
        LLog.D(LLog.GetLogCategory(), "[-WIFI-CONTROL-] setWifiState result: $setWifiState -> $s")
    }

    /**
     * Only logs. Wireless debugging is not changed.
     */
    override fun setWirelessDebugState(state: Restriction) {
        LLog.E(LLog.GetLogCategory(), "[ADB-WIFI] Wi-Fi Debugging control - Not yet implemented")
    }

    /**
     * Returns the Knox uninstall result, or false on SecurityException. Any other exception
     * reaches the caller, and the code shown never returns null.
     */
    override fun uninstallPackage(packageName: String): Boolean? {
        return try {
            val ret = knox.applicationPolicy.uninstallApplication(packageName, false)
            if (ret) {
                LLog.D(LLog.GetLogCategory(), "Uninstall of $packageName has been successful!")
            } else {
                LLog.D(LLog.GetLogCategory(), "Uninstallation of an application package has failed.")
            }
            ret
        } catch (exception: SecurityException) {
            LLog.D(LLog.GetLogCategory(), "SecurityException: $exception")
            false
        }
    }

    /**
     * Runs only when deviceSecurityPolicy is non-null. Only SecurityException is caught, and
     * anything else reaches the caller.
     */
    override fun wipeDevice() {
        LLog.D(LLog.GetLogCategory(), "Wipe data requested")
        try {
            knox.deviceSecurityPolicy?.wipeDevice(1)
        } catch (se: SecurityException) {
            LLog.E(LLog.GetLogCategory(), "SecurityException while wiping device: $se")
        }
    }

    /**
     * Holds a helper that needs no instance state of its own. It takes the manager as an argument
     * and uses its public knox field.
     */
    companion object {
        // ENABLED keeps the package from being uninstalled, DISABLED allows it again
        fun setPackageUninstallPermission(manager: KManager, pack: String, restriction: Restriction) {
            when (restriction) {
                Restriction.ENABLED -> manager.knox.applicationPolicy.setApplicationUninstallationDisabled(pack)
                Restriction.DISABLED -> manager.knox.applicationPolicy.setApplicationUninstallationEnabled(pack)
            }
        }

    }

    /**
     * Returns KoinComponent's default Koin instance, which the by-inject field knox resolves
     * against.
     */
    override fun getKoin(): Koin {
        return super<KoinComponent>.getKoin()
    }
}
