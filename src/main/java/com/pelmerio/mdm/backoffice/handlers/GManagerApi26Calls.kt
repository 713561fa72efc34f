/*
 * Wraps platform calls added in API 26 as static methods callable from Java. These cover
 * notification-channel creation and settings, DevicePolicyManager backup, foreground-service
 * start, canvas clip-out and a StrictMode check. Callers need an SDK check of at least 26 before
 * calling any method here. The channel setters mutate the channel passed in, and must run before
 * it is registered with NotificationManager, because the app cannot change most of these settings
 * after creation.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.RectF
import android.os.StrictMode

object GManagerApi26Calls {
    @JvmStatic
    fun newAlertChannel(name: String): NotificationChannel {
        // HIGH importance lets these notifications make sound and appear as heads-up alerts.
        return NotificationChannel("com.pelmerio.notification.ALERT", name, NotificationManager.IMPORTANCE_HIGH)
    }

    @JvmStatic
    fun enableBadge(notificationChannel: NotificationChannel) {
        notificationChannel.setShowBadge(true)
    }

    @JvmStatic
    fun disableBadge(notificationChannel: NotificationChannel) {
        notificationChannel.setShowBadge(false)
    }

    @JvmStatic
    fun makeLockscreenPrivate(notificationChannel: NotificationChannel) {
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
    }

    @JvmStatic
    fun enableBackupService(devicePolicyManager: DevicePolicyManager, componentName: ComponentName) {
        // DevicePolicyManager throws SecurityException unless componentName is the device owner
        // admin.
        devicePolicyManager.setBackupServiceEnabled(componentName, true)
    }

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        // The started service must call startForeground shortly afterwards, or the system raises
        // an error for the app.
        context.startForegroundService(intent)
    }

    @JvmStatic
    fun enableLights(notificationChannel: NotificationChannel) {
        notificationChannel.enableLights(true)
    }

    @JvmStatic
    fun disableLights(notificationChannel: NotificationChannel) {
        notificationChannel.enableLights(false)
    }

    @JvmStatic
    fun enableVibration(notificationChannel: NotificationChannel) {
        notificationChannel.enableVibration(true)
    }

    @JvmStatic
    fun disableVibration(notificationChannel: NotificationChannel) {
        notificationChannel.enableVibration(false)
    }

    @JvmStatic
    fun clipOutRect(canvas: Canvas, rectF: RectF) {
        // Removes the rectangle from the current clip region instead of intersecting the clip with
        // it.
        canvas.clipOutRect(rectF)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun detectUnbufferedIo(builder: StrictMode.ThreadPolicy.Builder) {
        builder.detectUnbufferedIo()
    }

    @JvmStatic
    fun newBillingChannel(name: String): NotificationChannel {
        return NotificationChannel("com.pelmerio.notification.BILLING", name, NotificationManager.IMPORTANCE_DEFAULT)
    }

    @JvmStatic
    fun makeLockscreenPublic(notificationChannel: NotificationChannel) {
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
    }

    @JvmStatic
    fun getFcmFallbackChannel(notificationManager: NotificationManager): NotificationChannel? {
        // Returns null when no channel with this id has been created yet, which lets callers
        // decide whether to build one with newFcmFallbackChannel.
        return notificationManager.getNotificationChannel("fcm_fallback_notification_channel")
    }

    @JvmStatic
    fun newFcmFallbackChannel(name: String): NotificationChannel {
        // Uses the same id that getFcmFallbackChannel looks up, so a channel created from this
        // result is the one that method later finds.
        return NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT)
    }

    @JvmStatic
    fun newGmsAvailabilityChannel(name: String): NotificationChannel {
        return NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH)
    }

    @JvmStatic
    fun newConstantChannel(name: String): NotificationChannel {
        // IMPORTANCE_NONE creates the channel as blocked, so its notifications are not shown.
        return NotificationChannel("com.pelmerio.notification.CONSTANT", name, NotificationManager.IMPORTANCE_NONE)
    }

    @JvmStatic
    fun newCaptiveChannel(name: String): NotificationChannel {
        return NotificationChannel("com.pelmerio.notification.CAPTIVE", name, NotificationManager.IMPORTANCE_DEFAULT)
    }

    @JvmStatic
    fun newGenericChannel(name: String): NotificationChannel {
        return NotificationChannel("com.pelmerio.notification.GENERIC", name, NotificationManager.IMPORTANCE_DEFAULT)
    }
}
