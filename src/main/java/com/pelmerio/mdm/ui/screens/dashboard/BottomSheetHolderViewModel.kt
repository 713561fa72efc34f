/*
 * Checks a code the user typed against a key stored in the app database, and can regenerate keys
 * and send them over the network. testUserCode picks the stored key by code type, compares it,
 * logs the outcome and posts it to isUserCodeValid for observers. regenData runs in the
 * application scope, so its work is not tied to this view model's lifetime.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent.inject

class BottomSheetHolderViewModel: ViewModel() {

    private val helper: Helper by inject(Helper::class.java)

    private val _isUserCodeValid = MutableLiveData<Boolean>()
    val isUserCodeValid: LiveData<Boolean> = _isUserCodeValid
    /**
     * Codes of type "TAG_UPDATE_SERVER" are checked against sKey, and "TAG_CHANGE_TYPE" against
     * btKey. Any other type gives null.
     */
    suspend fun testUserCode(userCode: String, codeType: String){
        val code = withContext(Dispatchers.IO){
            if(codeType == "TAG_UPDATE_SERVER"){
                val appDetails = AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()
                val localServerKey = appDetails?.sKey

                localServerKey
            } else if(codeType == "TAG_CHANGE_TYPE"){
                val appDetails = AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()
                val localBtKey = appDetails?.btKey

                localBtKey
            } else {
                null
            }
        }
        // A missing key, whether from no app details or an unknown type, always gives false.
        val isCodeEquals = code != null && userCode == code
        LLog.D(
            LLog.GetLogCategory(),
            "[-KEYS-] Authorization result: ${if(isCodeEquals) "correct" else "incorrect"}"
        )
        _isUserCodeValid.postValue(isCodeEquals)
    }

    fun regenData(){
        PelmerioApp.instance.applicationScope.launch {
            helper.refreshSk()
            helper.refreshBtk()
            LLog.D(LLog.GetLogCategory(), "[-KEYS-] Sending client details and keys!")

            // sendUniqueKeys starts only after both refresh calls have returned.
            withContext(Dispatchers.IO){
                NetworkManager.sendUniqueKeys()
            }
        }
    }
}
