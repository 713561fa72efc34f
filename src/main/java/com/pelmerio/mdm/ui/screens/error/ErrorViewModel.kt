package com.pelmerio.mdm.ui.screens.error

import androidx.lifecycle.ViewModel
import com.pelmerio.mdm.backoffice.workers.NetworkManager

/** Shared by the error sheets (activity scope). */
class ErrorViewModel : ViewModel() {
    fun isNetworkAvailable(): Boolean = NetworkManager.isDeviceConnected()
}
