/*
 * Turns a broadcast into an immediate policy update: onReceive logs the request and enqueues the
 * expedited work request.
 */
package com.pelmerio.mdm.backoffice.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.makeExpeditedWorkRequest

/** My account's "Update policy" (BACKOFFICE_ACTION_BROADCAST_UPDATE_GT): the policy update runs at once. */
class ReceiverUpdatePolicy : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LLog.I(LLog.GetLogCategory(), "[-POLICY-] Manual policy update requested")
        // Plain enqueue, unlike Helper.fromRemote's unique work with KEEP, so each broadcast
        // queues its own update even while one is pending.
        WorkManager.getInstance(context).enqueue(makeExpeditedWorkRequest("update_policy_manual"))
    }
}
