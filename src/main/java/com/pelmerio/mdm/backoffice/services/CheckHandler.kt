package com.pelmerio.mdm.backoffice.services

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.pelmerio.mdm.backoffice.LLog

class CheckHandler(
    private val context: Context,
    looper: Looper,
    private val waitDuration: Long,
    private val onStateUpdated: ((isAccessibilityServiceEnabled: Boolean) -> Unit)? = null,
) : Handler(looper) {

    /**
     * Runs on this handler's looper thread and blocks it; other messages on that looper wait until
     * one of the returns below.
     */
    override fun handleMessage(msg: Message) {
        // Keeps polling until the core goes away or stops asking for the check
        while (true) {
            val core = Core.instance ?: return
            val check = core.get() ?: return
            if (!check.shouldCheckDetectCurrentAppService) return
            LLog.D(LLog.GetLogCategory(), "[XYX] [CORE] [enAC] Core --== LOOP ==-- 1min.")

            val isAccessibilityServiceEnabled = isAccessibilityServiceEnabled(context)
            onStateUpdated?.invoke(isAccessibilityServiceEnabled)

            // An interrupt does not end the loop; only the three checks at its top do.
            try {
                Thread.sleep(waitDuration)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
}
