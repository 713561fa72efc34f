package com.pelmerio.mdm.ui.screens

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.ui.screens.common.credentials.ApplyPolicyState

/** The state of the policy update work (WorkMdmUpdatePolicy, tagged with its class name) for the screens that wait on it. */
class PelmerioActivityViewModel : ViewModel() {
    val applyPolicyWorkMessage: LiveData<ApplyPolicyState?> = WorkManager.getInstance(PelmerioApp.instance)
        .getWorkInfosByTagLiveData("com.pelmerio.mdm.jobs.WorkMdmUpdatePolicy").map { infos ->
            infos.lastOrNull()?.let {
                val done = it.state.isFinished
                ApplyPolicyState((if (done) it.outputData else it.progress).getString("message"), done,
                    if (done) it.state == WorkInfo.State.SUCCEEDED else null)
            }
        }
}
