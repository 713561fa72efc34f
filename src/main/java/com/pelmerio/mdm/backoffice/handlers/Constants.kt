package com.pelmerio.mdm.backoffice.handlers

import android.content.pm.ApplicationInfo
import com.pelmerio.mdm.PelmerioApp

object Constants {
    /** false for a debug (debuggable) build. */
    val BUILD_VARIANT: Boolean
        get() = PelmerioApp.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0
}
