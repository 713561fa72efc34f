/*
 * Exercises Helper, RemoteConfigManager, LLog and the Core service against the app's Room database
 * and preferences under Robolectric. Most tests store rows through the AppDatabase repositories
 * and then read them back through the object under test. The Core test instead starts Rescue,
 * takes the service intent Rescue started, and creates Core from that intent. Koin is stopped
 * after every test so the next test's application start can register it again.
 */
package com.pelmerio.mdm.backoffice

import com.google.gson.Gson
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.AppConfigFromRemote
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.math.BigInteger
import java.net.InetAddress

/** The rules every job rests on: Helper's stored configuration, RemoteConfigManager's filtering rules, LLog's file log. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * Koin holds one global context; leaving it started would make the next test's application
     * start fail when it tries to start Koin again.
     */
    @org.junit.After fun stop() { org.koin.core.context.stopKoin() }

    @Test
    fun helperReadsServerPortAndCredentialsFromTheDatabase() = runBlocking {
        val helper = Helper()
        assertFalse(helper.filteringCredentialsRegistered)
        val config = AppDatabase.appConfigRepository.getAppConfig().first()
        config.main_cfg_path = " cfg.example "; config.main_cfg_port = "5001"; config.main_host = "proxy.example"; config.main_port = "x"
        AppDatabase.appConfigRepository.insertAppConfig(config)
        AppDatabase.usersRepository.insert(UserDetailsEntity(2, "anna", "secret"))
        assertEquals("cfg.example", helper.getConfigServer())
        assertEquals(5001, helper.configPort)
        assertEquals("proxy.example", helper.getProxyServer())
        assertEquals(null, helper.getProxyPort())
        assertEquals("Basic YW5uYTpzZWNyZXQ=", helper.getConnAuth())
        assertTrue(helper.filteringCredentialsRegistered)
        assertEquals("anna", helper.filteringUsername)
    }

    @Test
    fun remoteConfigRulesFollowTheStoredPolicy() = runBlocking {
        // The policy gives IP and domain block and bypass lists; bad.example appears in both
        // domain lists, and good.example is given in brackets.
        AppDatabase.policyConfigRepository.insert(Gson().fromJson(
            """{"iptables_block_exceptions":["203.0.113.0/24"],"iptables_bypass_exceptions":["198.51.100.7"],
               "_domain_block_exception":["bad.example"],"_domain_bypass_exception":["bad.example","[good.example]"]}""",
            PolicyConfig::class.java))
        // Built after the insert so that it reads the stored policy.
        val rules = RemoteConfigManager()
        // as the proxy checks an address against a subnet rule
        fun List<RemoteConfigAddressRule>.has(ip: String) = any {
            // The address bytes, read as a signed BigInteger, are ANDed with the rule's mask and
            // compared with the masked subnet; rules without a mask never match in this helper.
            it.ruleBigMask != null && BigInteger(InetAddress.getByName(ip).address).and(it.ruleBigMask) == it.ruleBigSubnetMasked
        }
        assertTrue(rules.ip_block_rules.has("203.0.113.9"))
        assertTrue(rules.ip_bypass_rules.has("192.168.1.1"))
        assertFalse(rules.ip_bypass_rules.has("8.8.8.8"))
        // The single bypass address from the policy ends up as the last bypass rule, kept as an
        // InetAddress.
        assertEquals("198.51.100.7", rules.ip_bypass_rules.last().ruleIp.hostAddress)
        fun List<java.util.regex.Pattern>.match(s: String) = any { it.matcher(s).matches() }
        assertTrue(rules.domain_block_pattern_rules.match("www.bad.example"))
        // bad.example sits in both domain lists, but only the block patterns match its subdomain,
        // so the bypass patterns leave it out.
        assertFalse(rules.domain_bypass_pattern_rules.match("www.bad.example"))
        // The bracketed entry still yields a pattern that matches a subdomain of good.example,
        // while an unrelated domain matches nothing.
        assertTrue(rules.domain_bypass_pattern_rules.match("a.good.example"))
        assertFalse(rules.domain_bypass_pattern_rules.match("other.example"))
        // The policy gives no user-agent rules, so this match comes from a pattern
        // RemoteConfigManager adds on its own.
        assertTrue(rules.useragent_bypass_pattern_rules.match("Mozilla WhatsApp/2.0"))
    }

    @Test
    fun llogWritesItsFileOnlyWhenTheLevelSaysSo() {
        // Deleting the file first makes the existence check below depend only on this test's
        // writes.
        val log = File(LLog.pathToLogFiles, LLog.LogFileName).apply { delete() }
        LLog.D("test", "before")
        // At the default level a debug line does not even create the file.
        assertFalse(log.exists())
        // Once the level is Info, the info line is written and the debug line after it is dropped.
        LLog.updateLoggingLevelToFile("Info")
        LLog.I("test", "kept line")
        LLog.D("test", "dropped line")
        val text = log.readText()
        assertTrue(text.contains("kept line"))
        assertFalse(text.contains("dropped line"))
        // a log file that can't be written is reported once, not logged again without end
        LLog.pathToLogFiles.deleteRecursively()
        // The finally block recreates the directory even if E throws, so later tests still have a
        // place to write.
        try { LLog.E("test", "no file") } finally { LLog.pathToLogFiles.mkdirs() }
    }

    /** Rescue starts Core; while the policy names a coercion and the accessibility service is off, Core's poll applies it (WhatsApp prevented). */
    @Test
    fun coreCoercesWhileTheAccessibilityServiceIsOff() {
        // The policy names a coercion method, and no accessibility service is running in this
        // test.
        runBlocking { AppDatabase.policyConfigRepository.insert(Gson().fromJson("""{"_force_ac_method":"disable_whatsapp"}""", PolicyConfig::class.java)) }
        // Rescue (started from outside) starts Core
        org.robolectric.Robolectric.buildService(com.pelmerio.mdm.backoffice.services.Rescue::class.java, android.content.Intent()).startCommand(0, 1)
        // The next started service recorded on the application is the intent Rescue sent, which is
        // handed on to create Core.
        val core = org.robolectric.Shadows.shadowOf(com.pelmerio.mdm.PelmerioApp.instance).nextStartedService
        org.robolectric.Robolectric.buildService(com.pelmerio.mdm.backoffice.services.Core::class.java, core).create()
        // Waits up to 100 × 50 ms, about 5 s, for Core's poll to set the preference; once it is
        // set, the remaining passes skip the sleep.
        repeat(100) { if (!goldzweigapps.com.core.preferences.GlobalSharedPreferences.getBoolean("WHATSAPP_START_PREVENTED", false)) Thread.sleep(50) }
        assertTrue(goldzweigapps.com.core.preferences.GlobalSharedPreferences.getBoolean("WHATSAPP_START_PREVENTED", false))
    }
}
