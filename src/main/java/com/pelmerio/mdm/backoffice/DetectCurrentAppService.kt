package com.pelmerio.mdm.backoffice

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** The accessibility service that watches the app in front; here only what the policy update reaches. */
class DetectCurrentAppService : AccessibilityService() {
    override fun onServiceConnected() { instance = this }
    override fun onDestroy() { instance = null; super.onDestroy() }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    companion object {
        var instance: DetectCurrentAppService? = null
        /** Set when a new policy changes what the service watches. */
        var needsRearming = false
        /** Whether a VPN is up, as the service sees it (the options grid hides its VPN tile meanwhile). */
        var isVPNActive: androidx.lifecycle.LiveData<Boolean>? = null
    }
}
