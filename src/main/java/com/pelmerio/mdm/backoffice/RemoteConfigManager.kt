/*
 * Builds in-memory network filtering rules from a stored policy configuration. Construction blocks
 * on one database read of the policy, then createRules fills IP address rule lists and regex
 * pattern lists for domains and user agents, and copies network tuning numbers, falling back to
 * defaults when the policy or a value is absent. Wildcard hosts become regexes by escaping dots,
 * turning '*' into '.*' and adding an optional subdomain prefix. processRules normalises raw
 * address strings before parsing them into RemoteConfigAddressRule. The lists are public fields
 * that createRules clears and refills in place.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

class RemoteConfigManager {
    @JvmField val ip_block_rules: ArrayList<RemoteConfigAddressRule>
    @JvmField val ip_bypass_rules: ArrayList<RemoteConfigAddressRule>

    @JvmField val domain_bypass_pattern_rules: ArrayList<Pattern>
    @JvmField val domain_mms_bypass_pattern_rules: ArrayList<Pattern>
    @JvmField val useragent_bypass_pattern_rules: ArrayList<Pattern>
    @JvmField val useragent_block_pattern_rules: ArrayList<Pattern>
    @JvmField val useragent_domain_block_pattern_rules: ArrayList<Pattern>
    @JvmField val domain_block_pattern_rules: ArrayList<Pattern>

    /**
     * These init values are overwritten by createRules; net_parallel_ips starts at 0 here, but
     * createRules falls back to 1.
     */
    var net_priority_strength: Int
    var net_prioritise_ips: Int
    var net_limit_ip_attempts: Int
    var net_parallel_ips: Int

    /**
     * Read once at construction and never reassigned, so later createRules calls rebuild from the
     * same policy snapshot.
     */
    val currentPolicyConfig: PolicyConfig?

    init {
        ip_block_rules = ArrayList<RemoteConfigAddressRule>()
        ip_bypass_rules = ArrayList<RemoteConfigAddressRule>()
        useragent_bypass_pattern_rules = ArrayList<Pattern>()
        useragent_block_pattern_rules = ArrayList<Pattern>()
        useragent_domain_block_pattern_rules = ArrayList<Pattern>()
        domain_block_pattern_rules = ArrayList<Pattern>()
        domain_bypass_pattern_rules = ArrayList<Pattern>()
        domain_mms_bypass_pattern_rules = ArrayList<Pattern>()

        net_priority_strength = 1
        net_prioritise_ips = 4
        net_limit_ip_attempts = 3
        net_parallel_ips = 0

        // Blocks the calling thread until the repository flow emits its first value on the IO
        // dispatcher; the result is null if the flow completes empty. It must be assigned before
        // createRules runs, because createRules reads it.
        currentPolicyConfig = runBlocking(PelmerioApp.instance.applicationScope.coroutineContext) {
            withContext(Dispatchers.IO) {
                AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
            }
        }
        createRules()
    }

    /**
     * Only one thread at a time can rebuild the lists on this instance.
     */
    @Synchronized
    fun createRules() {
        net_priority_strength = currentPolicyConfig?._net_priority_strength ?: 1
        net_prioritise_ips = currentPolicyConfig?._net_prioritise_ips ?: 4
        net_limit_ip_attempts = currentPolicyConfig?._net_limit_ip_attempts ?: 3
        net_parallel_ips = currentPolicyConfig?._net_parallel_ips ?: 1

        ip_bypass_rules.clear()
        // Private and loopback ranges always lead the bypass list, ahead of the policy's IPv4 and
        // IPv6 entries.
        for (ip in listOf<String>("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.1/8")) {
            ip_bypass_rules.add(RemoteConfigAddressRule.FromRule(ip))
        }

        val iptBypass = currentPolicyConfig?.iptables_bypass_exceptions ?: emptyList<String>()
        val ip6tBypass = currentPolicyConfig?.ip6tables_bypass_exceptions ?: emptyList<String>()
        ip_bypass_rules.addAll(processRules(iptBypass))
        ip_bypass_rules.addAll(processRules(ip6tBypass))

        ip_block_rules.clear()
        val iptablesExceptions = currentPolicyConfig?.iptables_block_exceptions ?: emptyList<String>()
        val ip6tablesExceptions = currentPolicyConfig?.ip6tables_block_exceptions ?: emptyList<String>()
        ip_block_rules.addAll(processRules(iptablesExceptions))
        ip_block_rules.addAll(processRules(ip6tablesExceptions))

        // Domain rules
        var allowList =
            ArrayList<String>()
        // Runs through the allow list and drops entries that also appear in the block list
        val domainBlocklist = currentPolicyConfig?._domain_block_exception
        // With a block list present, an allow entry that also appears in it is dropped and logged.
        // The comparison uses raw strings before cleaning, so allow ["a.com", "b.com"] with block
        // ["b.com"] yields ["a.com"].
        if (domainBlocklist != null) {
            val domainAllowList = currentPolicyConfig?._domain_bypass_exception
            if (domainAllowList != null) {
                for (aDomain in domainAllowList) {
                    if (!domainBlocklist.contains(aDomain)) {
                        val cleanedAddress = cleanAndSanitizeDomain(aDomain)
                        if (cleanedAddress.isNotBlank()) { // Skip blank entries
                            allowList.add(cleanedAddress)
                        }
                    } else {
                        LLog.E(
                            LLog.GetLogCategory(),
                            "Found the same domain (" + aDomain + ") in allow and deny list. It will remain only in the deny list."
                        )
                    }
                }
            } else {
                LLog.E(LLog.GetLogCategory(), "Domain block exception list is empty or null")
            }
        } else {
            // Fall back to the allow list
            val domainAllowList = currentPolicyConfig?._domain_bypass_exception
            if (domainAllowList != null) {
                // Without a block list, every allow entry is cleaned and kept, with no check for
                // blanks.
                allowList.addAll(domainAllowList.map { cleanAndSanitizeDomain(it) })
            } else {
                LLog.E(LLog.GetLogCategory(), "Domain bypass exception list is empty or null")
            }
        }

        domain_bypass_pattern_rules.clear()
        // Bypass hosts are the proxy server, fixed carrier and connectivity hosts, the preference
        // exclusion list and the reconciled allow list; only the allow list was cleaned.
        for (host in arrayListOf(
            NetworkManager.proxyServer,
            "mms.vtext.com",
            "*vtext.com*",
            "*gen_204*",
            "*generate_204*",
            "*crashlytics*",
            "*connectivitycheck.gstatic.com*"
        )
//            proxy
                + Preferences.EXCLUSION_LIST
//            user defined exclusion list
                + allowList
        ) {
            // Entries such as the proxy server can be null and are skipped.
            if (host == null) continue
            val converted = host.replace(".", "\\.").replace("*", ".*")
            // Example: "*vtext.com*" becomes "(.*\.)?.*vtext\.com.*", and "example.com" becomes
            // "(.*\.)?example\.com", which under a full match accepts both "example.com" and
            // "api.example.com".
            val pattern = Pattern.compile("(.*\\.)?$converted")
            domain_bypass_pattern_rules.add(pattern)
        }

        domain_block_pattern_rules.clear()
        // An empty block list is treated like a missing one, so the loop runs over nothing.
        val domainDenyList = currentPolicyConfig?._domain_block_exception?.takeIf { it.isNotEmpty() }
        for (host in domainDenyList ?: listOf()
        ) {
            val cleanedAddress = cleanAndSanitizeDomain(host)
            if (cleanedAddress.isNotBlank()) { // Skip blank entries
                val converted = cleanedAddress.replace(".", "\\.").replace("*", ".*")
                val pattern = Pattern.compile("(.*\\.)?$converted")
                domain_block_pattern_rules.add(pattern)
            }
        }

        domain_mms_bypass_pattern_rules.clear()
        // The MMS list reuses the two carrier hosts and the proxy, but these are cleaned first,
        // unlike in the general bypass list.
        for (host in arrayListOf(
            "mms.vtext.com",
            "*vtext.com*"
        ) + NetworkManager.proxyServer
        ) {
            if (host == null) continue
            val cleanedAddress = cleanAndSanitizeDomain(host)
            if (cleanedAddress.isNotBlank()) {
                val converted =
                    cleanedAddress.replace(".", "\\.").replace("*", ".*")
                val pattern = Pattern.compile("(.*\\.)?$converted")
                domain_mms_bypass_pattern_rules.add(pattern)
            }
        }

        useragent_bypass_pattern_rules.clear()
        for (userAgent in listOf("*Crashlytics*", "*WhatsApp*", "*Pelmerio MDM App*")) {
            val converted =
                userAgent.replace(".", "\\.").replace("*", ".*")
            // User agents go through the same conversion, including the subdomain prefix, so
            // "*WhatsApp*" becomes "(.*\.)?.*WhatsApp.*".
            val pattern = Pattern.compile("(.*\\.)?$converted")
            useragent_bypass_pattern_rules.add(pattern)
        }

        useragent_block_pattern_rules.clear()
        for (userAgent in listOf("")) {
            val converted =
                userAgent.replace(".", "\\.").replace("*", ".*")
            val pattern = Pattern.compile("(.*\\.)?$converted")
            useragent_block_pattern_rules.add(pattern)
        }

    }

    companion object {
        @JvmField var needsRefresh: Boolean = false

        /**
         * Trims surrounding whitespace, then removes every square bracket and double quote
         * anywhere in the string: " [\"a.com\"] " gives "a.com". Case is left unchanged.
         */
        fun cleanAndSanitizeDomain(aDomain: String): String {
            return aDomain.trim().replace("[", "").replace("]", "").replace("\"", "")
        }

        fun processRules(rules: List<String>): ArrayList<RemoteConfigAddressRule> {
            // Rejoin entries that were split on commas (e.g. port lists)
            val joined = ArrayList<String>()
            var hold: String? = null
            for (part in rules) {
                if (hold != null) {
                    val intCheck = Pattern.compile("^\\d+$")
                    if (!intCheck.matcher(part).matches()) {
                        joined.add(hold)
                    } else {
                        hold = "$hold,$part"
                        continue
                    }
                }
                hold = part
            }
            if (hold != null) joined.add(hold)

            val parts = ArrayList<String>(joined.size)
            for (originalString in joined) {
                val charactersToTrim = charArrayOf('"',' ')
                var startIndex = 0
                var endIndex = originalString.length - 1
                var startFound = false

                while (startIndex <= endIndex) {
                    var index = if (!startFound) startIndex else endIndex
                    val match = charactersToTrim.any { it == originalString[index] }

                    if (!startFound) {
                        if (!match) {
                            startFound = true
                        } else {
                            startIndex += 1
                        }
                    } else {
                        if (!match) {
                            break
                        } else {
                            endIndex -= 1
                        }
                    }
                }

                var cleanedString = originalString.subSequence(startIndex, endIndex + 1).toString()
                // Brackets are stripped only when the string starts with "[", so "[fe80::1]" gives
                // "fe80::1". The result is lowercased with the default locale before parsing.
                if (cleanedString.startsWith("[")) {
                    cleanedString = cleanedString.removePrefix("[").removeSuffix("]")
                }
                parts.add(cleanedString.lowercase(Locale.getDefault()))
            }

            val allRules = ArrayList<RemoteConfigAddressRule>(parts.size)
            for (rule in parts) {
                allRules.add(RemoteConfigAddressRule.FromRule(rule))
            }
            return allRules
        }

        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var instance: RemoteConfigManager

    }

    /**
     * toTypedArray returns a copy, so callers cannot change the list through the array.
     */
    fun getBlockedUserAgentDomainPatterns() = useragent_domain_block_pattern_rules.toTypedArray()

    /**
     * These getters return the values last set by createRules, or the init defaults if it has not
     * set them.
     */
    fun getNetPriorityStrength(): Int {
        return this.net_priority_strength
    }

    fun getNetPrioritiseIps(): Int {
        return this.net_prioritise_ips
    }

    fun getNetLimitIpAttempts(): Int {
        return this.net_limit_ip_attempts
    }

    fun getNetParallelIps(): Int {
        return this.net_parallel_ips
    }
}
