package com.pelmerio.mdm.backoffice.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import kotlin.LazyThreadSafetyMode

class Rescue : Service() {
    private val helper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Helper(this) }

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        LLog.D(LLog.GetLogCategory(), "A-Team to the rescue!")
        helper.activateCore()
        // Each start runs activateCore once, then the service ends itself.
        stopSelf()
        // Not sticky, so the system does not restart it after it is killed.
        return START_NOT_STICKY
    }
}
