package com.pelmerio.mdm.ui.screens

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.ui.screens.common.credentials.ApplyPolicyState
import java.util.UUID

/** The state of the policy update work (WorkMdmUpdatePolicy, tagged with its class name) for the screens that wait on it. */
class PelmerioActivityViewModel : ViewModel() {
    /** Works seen before they finished; one that had already finished when the screens began to watch is not theirs. */
    private val watched = mutableSetOf<UUID>()

    val applyPolicyWorkMessage: LiveData<ApplyPolicyState?> = WorkManager.getInstance(PelmerioApp.instance)
        .getWorkInfosByTagLiveData("com.pelmerio.mdm.jobs.WorkMdmUpdatePolicy").map { infos ->
            infos.lastOrNull()?.also { if (!it.state.isFinished) watched += it.id }?.takeIf { it.id in watched }?.let {
                val done = it.state.isFinished
                ApplyPolicyState((if (done) it.outputData else it.progress).getString("message"), done,
                    if (done) it.state == WorkInfo.State.SUCCEEDED else null)
            }
        }
}
