/*
 * Backs the dashboard screen with the user's credentials as LiveData, a flag for generic devices
 * and the state of the app-store download work. Construction blocks twice on database reads: once
 * for the function type and, only in the com.pelmerio.mdm.gt package, once for the filtering
 * user's name, which is passed to the chat SDK as visitor info. actionCallSupport places a phone
 * call to the support number for the current package.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.content.Intent
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.zopim.android.sdk.api.ZopimChat
import com.zopim.android.sdk.model.VisitorInfo

import kotlin.Lazy
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

import org.koin.java.KoinJavaComponent.inject

class DashboardViewModel : ViewModel() {

    private val helper: Lazy<Helper> = inject(Helper::class.java)

    /**
     * The 5000 ms timeout keeps the upstream flow collected for five seconds after the last
     * observer leaves, so a quick configuration change does not restart collection.
     */
    val userCredentials = AppDatabase.usersRepository.userCredentials.asLiveData(viewModelScope.coroutineContext, 5000)

    // A function type of 0 marks a generic device
    val isGenericDevice = runBlocking(EmptyCoroutineContext) { AppDatabaseHelper.getFunctionType() == 0 }

    /**
     * Assigned in init once WorkManager is available.
     */
    val dwnAppStoreWorkerState: LiveData<WorkInfo.State?>

    init {
        val app = PelmerioApp.instance

        if (app.applicationContext().packageName == "com.pelmerio.mdm.gt") {
            // If the read throws, the visitor name falls back to "Unregistered User"; for example,
            // first() throws NoSuchElementException when the flow completes empty.
            val userName = try {
                // Blocks the thread that constructs the ViewModel until the IO-dispatched read
                // returns.
                runBlocking(EmptyCoroutineContext) {
                    withContext(Dispatchers.IO) { AppDatabase.usersRepository.filteringUser.first().username }
                }
            } catch (e: Exception) {
                "Unregistered User"
            }
            ZopimChat.setVisitorInfo(VisitorInfo.Builder()
                .name(userName)
                .email("not announced")
                .phoneNumber("not announced")
                .build())
        }

        val workManager = WorkManager.getInstance(app.applicationContext)
        // Takes the state of the last listed WorkInfo with the tag, or null if there is none;
        // distinctUntilChanged turns RUNNING, RUNNING, SUCCEEDED into RUNNING then SUCCEEDED.
        dwnAppStoreWorkerState = workManager.getWorkInfosByTagLiveData("DWN_APP_STORE_TAG").map {
            it.findLast {
                wi -> wi.tags.contains("DWN_APP_STORE_TAG")
            }?.state
        }.distinctUntilChanged()
    }

    fun actionCallSupport() {
        // ACTION_CALL places the call without a dialer confirmation and needs the CALL_PHONE
        // permission.
        val intent = Intent(Intent.ACTION_CALL)
        val phone = helper.value.getSupportInfo(PelmerioApp.instance.applicationContext().packageName).phone
        intent.setData(Uri.parse("tel:$phone"))
        // A new-task flag is required because the activity is started from the application context
        // rather than an activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        PelmerioApp.instance.applicationContext().startActivity(intent)
    }
}
