package com.pelmerio.mdm.ui.screens.common.update

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.workers.UpdateManager
import com.pelmerio.mdm.network.Success

/** The update server's version against the installed one: true newer, false not newer, null no answer. */
class FragmentUpdateViewModel : ViewModel() {
    val updateCheck: LiveData<Boolean?>? = liveData {
        val result = UpdateManager().getUpdateVersion()
        val installed = PelmerioApp.instance.packageManager.getPackageInfo(PelmerioApp.instance.packageName, 0).versionCode
        emit(if (result is Success) (result.valueReceived.toString().toIntOrNull() ?: 0) > installed else null)
    }
}
