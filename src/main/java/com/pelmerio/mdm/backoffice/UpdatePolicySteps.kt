package com.pelmerio.mdm.backoffice

import android.content.Context
import android.content.res.Resources
import androidx.lifecycle.MutableLiveData
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.db.repository.ReviewReqAppsRepository
import com.pelmerio.mdm.jobs.WorkMdmUpdatePolicy.UpdatePolicyState
import com.pelmerio.mdm.network.Failure
import com.pelmerio.mdm.network.NetResponse
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.Success
import com.pelmerio.mdm.network.interfaces.ServiceConfigUser
import com.pelmerio.mdm.network.tasks.GetConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.firstOrNull

// The steps AltUpdateAndApplyPolicyTask runs, each over the step file that holds its body.

/** Names the filtering user to Crashlytics (updateCrashlyticsUser); throws ApplyPolicyException without one. */
suspend fun registerClient(ok: (Boolean) -> Unit) {
    val r = Ref.BooleanRef().apply { element = true }
    try { updateCrashlyticsUser(r) } finally { ok(r.element) }
}

suspend fun sendClientDetails() = sendUniqueKeysForPolicy()

/** Fetches and stores the policy (altUpdatePolicyFlow); prev is stored again when the fetch fails. */
suspend fun updatePolicyConfig(helper: Helper, reason: String, prev: PolicyConfig, res: Resources,
    scope: ProducerScope<Pair<UpdatePolicyState, String?>>, msg: (String) -> Unit, ok: (Boolean) -> Unit) {
    val m = Ref.ObjectRef<String>().apply { element = "" }
    val o = Ref.BooleanRef().apply { element = true }
    altUpdatePolicyFlow(reason, m, res, scope, o, prev)
    msg(m.element); ok(o.element)
}

suspend fun createRules() = altUpdateRefreshRules()

/** Applies the stored policy through the back end (altUpdateApplyPolicy). */
suspend fun applyPolicy(ok: (Boolean) -> Unit) {
    val o = Ref.BooleanRef()
    altUpdateApplyPolicy(o)
    ok(o.element)
}

suspend fun checkAppsForReview() = altUpdateCheckAppsForReview()

suspend fun currentPolicyConfig(): PolicyConfig? = altUpdateCurrentPolicy()

/** The requested apps the policy's meta_apps approved, for the screens that show them. */
val appsForUpdate = MutableLiveData<Set<String>>()

fun setAppsForUpdate(apps: Set<String>) { appsForUpdate.value = apps }

fun LogDebug(msg: String) = LLog.D(LLog.GetLogCategory(), msg)

/** The accessibility service has work when the policy names an app-detect action, a WhatsApp block or a forced method. */
fun PolicyConfig.shouldDCASRun() = _app_detect_action_type != null || _whatsapp_block_groups == true ||
    !_whatsapp_block_channels.isNullOrBlank() || !_whatsapp_block_ai_chats.isNullOrBlank() || _force_ac_method != null

fun stopDCAS(context: Context) = DetectCurrentAppService.instance?.disableSelf()

/** Coerces the user to keep the accessibility service on: "disable_whatsapp" blocks WhatsApp, "disable_internet" the internet. */
suspend fun setAcEnforcementCoercingState(mode: String, shouldEnable: Boolean) {
    val policy = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
    fun disabled(pkg: String) = if (policy?.apps_management_enabled == true) policy.apps_management?.find { it.apk == pkg }?.rule == 0
        else policy?.app_install_block_rules?.contains(pkg) == true
    when (mode) {
        "disable_whatsapp" -> {
            logWhatsappCoercionChange(shouldEnable)
            logWhatsappPolicyRules(disabled("com.whatsapp"), policy, disabled("com.whatsapp.w4b"))
            applyWhatsappCoercion(disabled("com.whatsapp"), shouldEnable, disabled("com.whatsapp.w4b"))
        }
        "disable_internet" -> { logInternetProxyChange(shouldEnable); setProxyStateForEnforcement(shouldEnable) }
        else -> logUnknownCoercingMode(mode)
    }
}

/** The policy of the stored user group from the config server (Success(PolicyConfig) or Failure). */
suspend fun GetConfig.retrievePolicyConf(userGroup: String?): NetResponse = try {
    val port = helper.configPort
    val d = AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()
    val r = NetworkApi("${if (port == 5001) "http" else "https"}://${helper.configServer}:$port").getInstance().build()
        .create(ServiceConfigUser::class.java).getPolicyConfig(helper.getConnAuth(), d?.instanceID, d?.versionCode?.toString(),
            NetworkManager.proxyServer, helper.configServer, userGroup, variant?.toString(),
            currentPolicyConfig()?.apps_management_enabled?.toString())
    if (r.isSuccessful) Success(r.body()) else Failure(r.code(), r.message())
} catch (e: Exception) {
    Failure(e, e.message)
}

/** An app as the back office's app lists name it. */
data class UsrAppDetail(val packageName: String)

/** The review table keeps no status: the request of an app meta_apps now approves is dropped until ReviewReqAppWorker stores it again once sent. */
suspend fun ReviewReqAppsRepository.setStatusByID(status: Int, packageName: String) = deleteByPackageName(packageName)
