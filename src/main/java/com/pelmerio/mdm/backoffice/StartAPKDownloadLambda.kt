/*
 * Reacts to WorkManager work-info lists by finding the entry tagged with workTag. Running work
 * updates the progress bar. Success or failure cancels notification id 1 and runs the matching
 * callback. A failed MDM update first calls stopDCASOnMDMUpdate.
 */
package com.pelmerio.mdm.backoffice

import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar

import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkInfo

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

import com.pelmerio.mdm.PelmerioApp.Companion.applicationContext
import com.pelmerio.mdm.PelmerioApp.Companion.getInstance

class StartAPKDownloadLambda(
    private val workTag: Ref.ObjectRef<String?>,
    private val progressBar : ProgressBar,
    private val doOnSuccess : (() -> Unit)?,
    private val doOnErr : (() -> Unit)?,
    private val isMDMUpdate : Boolean,
) : Function1<List<WorkInfo>, Unit> {
    override fun invoke(workInfoList: List<WorkInfo>) {
        // Only the first entry carrying the tag is used; if none matches, the list is ignored.
        val workInfo = workInfoList.filter {
            it.tags.contains(workTag.element)
        }.firstOrNull()
        if (workInfo == null) return
        when (workInfo.state) {
            WorkInfo.State.RUNNING -> {
                // Views must be changed on the main thread, so the update is posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post {
                    // Reads progress key "p", which defaults to 0 when absent, and animates the
                    // change.
                    progressBar.setProgress(
                        workInfo.progress.getInt("p", 0),
                        true
                    )
                }
            }

            WorkInfo.State.SUCCEEDED -> {
                LLog.D(LLog.GetLogCategory(), "[-DWN-] Success downloading apk!")
                NotificationManagerCompat.from(applicationContext()).cancel(1)
                doOnSuccess?.invoke()
            }

            WorkInfo.State.FAILED -> {
                LLog.E(LLog.GetLogCategory(), "[-DWN-] Failed downloading app!")
                NotificationManagerCompat.from(applicationContext()).cancel(1)
                if (isMDMUpdate) {
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[-DWN-] [MDM-UPDATE] [DACS] Check DCAS if it should be stopped before the update"
                    )
                    getInstance().stopDCASOnMDMUpdate()
                }
                doOnErr?.invoke()

            }

            else -> {
                // Other states, such as ENQUEUED, BLOCKED or CANCELLED, are only logged.
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-DWN-] Update state : ${workInfo.state}"
                )
            }
        }
    }
}
