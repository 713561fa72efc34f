package com.pelmerio.mdm.backoffice.services

import android.content.Context
import android.provider.Settings

/** Whether the app's DetectCurrentAppService is among the enabled accessibility services. */
fun isAccessibilityServiceEnabled(context: Context): Boolean =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        ?.contains("${context.packageName}/com.pelmerio.mdm.backoffice.DetectCurrentAppService") == true
