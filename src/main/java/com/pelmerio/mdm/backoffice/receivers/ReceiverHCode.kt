/*
 * Watches outgoing calls and, when the dialed number matches one of the listed codes, ends an
 * active call on API 28 and above, then starts PelmerioActivity as a new task.
 */
package com.pelmerio.mdm.backoffice.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telecom.TelecomManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.PelmerioApp.Companion.applicationContext
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.ui.screens.PelmerioActivity

/**
 * Opens PelmerioActivity when a recognised code is dialed as an outgoing call.
 */
class ReceiverHCode: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null){
            return
        }

        if (intent.action == Intent.ACTION_NEW_OUTGOING_CALL) {
            val bundle = intent.extras!!
            val number = bundle.getString(Intent.EXTRA_PHONE_NUMBER) //The outgoing call number

            LLog.D(LLog.GetLogCategory(), "Someone rang? Phone: Number: $number")

            // Because && binds tighter than ||, the first and third codes match only under their
            // package names, while the middle code matches under any package name.
            if (PelmerioApp.getInstance().packageName == "com.pelmerio.mdm.tandt" &&  number == "*8255+8324*" ||
                number == "*#*#82558324#*#*" ||
                PelmerioApp.getInstance().packageName == "com.pelmerio.mdm.mkadosh" && number == "*65+323674*") {
                val telecomManager = applicationContext().getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                if (telecomManager.isInCall && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    telecomManager.endCall()
                }

                // launch app
                val intentLaunch = Intent(Intent.ACTION_MAIN)
                intentLaunch.setClass(applicationContext(), PelmerioActivity::class.java)
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                intentLaunch.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                applicationContext().startActivity(intentLaunch)
            }
        }
    }

}
