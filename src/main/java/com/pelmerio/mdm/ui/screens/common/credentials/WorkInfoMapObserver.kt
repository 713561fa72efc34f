/*
 * Turns a map of work states into a certificate-install result, pruning finished WorkManager
 * records before reporting. Any FAILED value reports false at once; true is reported only when
 * every value is SUCCEEDED, and an empty or still-running map reports nothing.
 */
package com.pelmerio.mdm.ui.screens.common.credentials

import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.pelmerio.mdm.PelmerioApp.Companion.applicationContext

internal class WorkInfoMapObserver(val login: FragmentFilteringLogin) : (Any?) -> Unit {
    override fun invoke(workInfos: Any?) {
        var state : Boolean?
        if((workInfos as Map<*, *>).isNotEmpty()){
            state = workInfos.values.any { it == WorkInfo.State.FAILED }
            if(state){
                WorkManagerImpl.getInstance(applicationContext()).pruneWork()
                login.loginViewModel.dwnCertificateInstallState(false)
                return
            }
            // For {a: SUCCEEDED, b: RUNNING} the count is 1 of 2, so nothing is reported until b
            // succeeds.
            state = workInfos.values.size ==  workInfos.values.count {
                it == WorkInfo.State.SUCCEEDED
            }
            if(state){
                WorkManagerImpl.getInstance(applicationContext()).pruneWork()
                login.loginViewModel.dwnCertificateInstallState(true)
            }
        }
    }
}
