/*
 * Builds and posts this app's Android notifications. On Android O and later,
 * createNotificationChannels registers five channels under fixed string ids, and the other
 * functions pass those ids back in. createNotification turns a set of options into a Notification,
 * or returns null when the app's own package is listed in Preferences.NO_NOTIFICATIONS_PACKAGES.
 * updateNotification posts the result under an id, and clearNotification cancels by id.
 * createDefaultNotificationForChannelId maps a channel id to preset options. Below Android O the
 * builder gets no timeout, so a timed notification is instead scheduled for dismissal by a unique
 * WorkManager job keyed by its id.
 */
package com.pelmerio.mdm.backoffice.workers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmapOrNull
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Dashboard
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import java.util.concurrent.TimeUnit

/**
 * Every member reaches the platform through PelmerioApp.instance. Unlike res, captiveIntent is not
 * lazy: it is built when the object is first initialized, so the first access to any member needs
 * PelmerioApp.instance to be available already.
 */
object NotificationsManager {

    /**
     * Lazy, so resources are read only after PelmerioApp.instance is available.
     */
    val res: Resources by lazy { PelmerioApp.instance.applicationContext.resources }

    /**
     * Only the CAPTIVE preset uses this intent, as its content intent in place of the default tap
     * intent. It is immutable, so the system cannot fill in extras when the user taps it.
     */
    val captiveIntent = PendingIntent.getActivity(
        PelmerioApp.instance.applicationContext,
        0,
        Intent(Intent.ACTION_VIEW, Dashboard.Captive.value),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Must run before anything is posted on Android O and later, because posts target these
     * channel ids. Running it again is harmless: recreating an existing id updates only its name
     * and description, and the rest keeps its first settings.
     */
    fun createNotificationChannels() {
        // Below Android O there are no channels, and this function does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = PelmerioApp.instance.applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager

            // CONSTANT is the channel for the non-dismissable ongoing preset. It has
            // IMPORTANCE_NONE and no lights, vibration or badge.
            NotificationChannel(
                "com.pelmerio.notification.CONSTANT",
                res.getString(R.string.ongoing_notification_channel_name),
                NotificationManager.IMPORTANCE_NONE
            ).apply {
                description = res.getString(R.string.ongoing_notification_channel_desc)
                enableLights(false)
                enableVibration(false)
                setShowBadge(false)
            }.also { notificationManager.createNotificationChannel(it) }

            // With VISIBILITY_PRIVATE, billing content is hidden on a secure lock screen. Its
            // light uses colorPrimary.
            NotificationChannel(
                "com.pelmerio.notification.BILLING",
                res.getString(R.string.billing_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = res.getString(R.string.billing_notification_channel_desc)
                enableLights(true)
                enableVibration(false)
                setShowBadge(true)
                lightColor = ContextCompat.getColor(
                    PelmerioApp.instance.applicationContext,
                    R.color.colorPrimary
                )
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }.also { notificationManager.createNotificationChannel(it) }

            // ALERT is the only channel with IMPORTANCE_HIGH and vibration. It uses a red light
            // and shows its full content on the lock screen.
            NotificationChannel(
                "com.pelmerio.notification.ALERT",
                res.getString(R.string.alert_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = res.getString(R.string.alert_notification_channel_desc)
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                lightColor = ContextCompat.getColor(
                    PelmerioApp.instance.applicationContext,
                    R.color.colorRed
                )
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }.also { notificationManager.createNotificationChannel(it) }

            // GENERIC, like CONSTANT, has IMPORTANCE_NONE, but its content is public on the lock
            // screen.
            NotificationChannel(
                "com.pelmerio.notification.GENERIC",
                res.getString(R.string.generic_notification_channel_name),
                NotificationManager.IMPORTANCE_NONE
            ).apply {
                description = res.getString(R.string.generic_notification_channel_desc)
                enableLights(false)
                enableVibration(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }.also { notificationManager.createNotificationChannel(it) }

            // CAPTIVE matches BILLING's importance and light, but shows public content on the lock
            // screen.
            NotificationChannel(
                "com.pelmerio.notification.CAPTIVE",
                res.getString(R.string.captive_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = res.getString(R.string.captive_notification_channel_desc)
                enableLights(true)
                enableVibration(false)
                setShowBadge(true)
                lightColor = ContextCompat.getColor(
                    PelmerioApp.instance.applicationContext,
                    R.color.colorPrimary
                )
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }.also { notificationManager.createNotificationChannel(it) }
        }
    }

    /**
     * Cancels the notification posted under this id with no tag. It does nothing if none is
     * showing.
     */
    fun clearNotification(id: Int) {
        ((PelmerioApp.instance.applicationContext.getSystemService(
            Context.NOTIFICATION_SERVICE
        )) as NotificationManager).cancel(id)
    }

    /**
     * Always posts with auto-cancel and dismissable set. If createNotification returns null
     * because the package is blocked, nothing is posted. Because id is always passed, a duration
     * works on every version: a timeout on O and later, a dismiss worker below.
     */
    fun updateNotification(
        id: Int,
        channelID: String,
        title: String,
        message: String,
        icon: Int? = R.drawable.notification_empty,
        soundURI: Uri? = null,
        onClickIntent: Intent? = null,
        duration: Long? = null

    ) {
        // Reusing an id replaces the notification already shown under it.
        createNotification(
            id = id,
            title = title,
            message = message,
            channelId = channelID,
            icon = icon,
            soundUri = soundURI,
            onClickIntent = onClickIntent,
            isAutoCancel = true,
            duration = duration,
            dismissable = true
        )?.let { notification ->
            (PelmerioApp.instance.applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager).notify(id, notification)
        }
    }

    /**
     * Builds the notification but does not post it. id is used only to key the dismiss worker
     * below Android O. A non-null intent overrides the PendingIntent made from onClickIntent.
     */
    fun createNotification(
        id: Int? = null,
        channelId: String,
        title: String,
        message: String?,
        icon: Int? = R.drawable.notification_empty,
        soundUri: Uri? = null,
        onClickIntent: Intent? = null,
        isAutoCancel: Boolean,
        duration: Long? = null,
        timestamp: Long? = null,
        dismissable: Boolean,
        action: Pair<String, PendingIntent>? = null,
        intent: PendingIntent? = null,
        group: String? = null
    ): Notification? =
        if (!Preferences.NO_NOTIFICATIONS_PACKAGES.contains(
                PelmerioApp.instance.applicationContext.packageName
            )
        ) {
            // With no onClickIntent given, a tap opens PelmerioActivity in a fresh task and clears
            // any existing one.
            val onIntent = onClickIntent ?: run {
                // With no onClickIntent given, this default intent is used.
                Intent(
                    PelmerioApp.instance.applicationContext,
                    PelmerioActivity::class.java
                ).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
            }
            // Every call uses request code 0. With FLAG_UPDATE_CURRENT, calls whose intents are
            // equal apart from extras share one PendingIntent, so the newest extras also apply to
            // earlier notifications still on screen. Android S and later require an explicit
            // mutability flag, which is why the flag is chosen by version.
            val pendingIntent = PendingIntent.getActivity(
                PelmerioApp.instance.applicationContext,
                0,
                onIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )

            // On Android O and later the builder gets the channel id and supports setTimeoutAfter.
            // The else branch first enqueues unique work named DismissNotification plus the id,
            // with REPLACE, so posting id 7 twice with a duration keeps only the latest delay. It
            // then builds the same notification with no channel and no timeout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationCompat.Builder(
                PelmerioApp.instance.applicationContext,
                channelId
            ).apply {
                setContentTitle(title)
                setContentText(message)
                setContentIntent(intent ?: pendingIntent)
                setAutoCancel(isAutoCancel)
                // A notification that cannot be dismissed is marked ongoing, so the user cannot
                // swipe it away.
                setOngoing(!dismissable)
                // If the launcher drawable is missing or cannot become a bitmap, the large icon is
                // simply left unset.
                ResourcesCompat.getDrawable(
                    res,
                    R.mipmap.ic_launcher,
                    null
                )?.toBitmapOrNull()?.also { image -> setLargeIcon(image) }
                // A null icon leaves the small icon unset. By default it is notification_empty.
                icon?.let { setSmallIcon(it) }
                // setSound returns the non-null builder, so the elvis branch runs only when
                // soundUri is null, which makes the notification silent.
                soundUri?.let { setSound(it) } ?: setSilent(true)
                timestamp?.let { setWhen(it) }
                // The timeout is in milliseconds. The GENERIC and CAPTIVE presets pass
                // DEFAULT_AUTO_DISMISS_TIME_MS.
                duration?.let { setTimeoutAfter(it) }
                // Only one action can be added, and it always uses the ic_app_detect icon with the
                // caller's label and PendingIntent.
                action?.let { pair ->
                    val (label, pending) = pair
                    addAction(
                        NotificationCompat.Action(
                            R.drawable.ic_app_detect,
                            label,
                            pending
                        )
                    )
                }
                group?.let { setGroup(it) }
            }.build() else {
                // No timeout support here, so a worker dismisses the notification later
                if (duration != null && id != null) WorkManager.getInstance(
                    PelmerioApp.instance.applicationContext
                ).enqueueUniqueWork(
                    "DismissNotification$id",
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(NotificationDismissCompatWorker::class.java)
                        .setInputData(
                            workDataOf(
                                "notification_id" to id
                            )
                        ).setInitialDelay(
                            duration,
                            TimeUnit.MILLISECONDS
                        ).build()
                )
                // This builder has no channel id. Apart from the missing timeout, it sets the same
                // options as the Android O branch.
                NotificationCompat.Builder(PelmerioApp.instance.applicationContext).apply {
                    setContentTitle(title)
                    setContentText(message)
                    setContentIntent(intent ?: pendingIntent)
                    setAutoCancel(isAutoCancel)
                    setOngoing(!dismissable)
                    ResourcesCompat.getDrawable(
                        res,
                        R.mipmap.ic_launcher,
                        null
                    )?.toBitmapOrNull()?.also { image -> setLargeIcon(image) }
                    icon?.let { setSmallIcon(it) }
                    soundUri?.let { setSound(it) } ?: setSilent(true)
                    timestamp?.let { setWhen(it) }
                    action?.let { pair ->
                        val (label, pending) = pair
                        addAction(
                            NotificationCompat.Action(
                                R.drawable.ic_app_detect,
                                label,
                                pending
                            )
                        )
                    }
                    group?.let { setGroup(it) }
                }.build()
            }
        } else {
            // On a blocked package the function logs and returns null, so callers post nothing.
            LLog.D(
                LLog.GetLogCategory(),
                "Can't create/update notification for this package"
            )
            null
        }

    /**
     * Presets per channel id: the title falls back to the channel name string, and the message may
     * stay null. CONSTANT is ongoing and not auto-cancelled. ALERT plays the default notification
     * sound and cannot be dismissed. BILLING uses a card icon, the default sound and the current
     * time. GENERIC and CAPTIVE auto-dismiss after the default time, and CAPTIVE opens
     * captiveIntent. Any other channel id returns null.
     */
    fun createDefaultNotificationForChannelId(
        channelId: String,
        id: Int,
        title: String? = null,
        message: String? = null
    ): Notification? = when (channelId) {

        "com.pelmerio.notification.CONSTANT" -> createNotification(
            id = id,
            title = title ?: res.getString(R.string.ongoing_notification_channel_name),
            message = message,
            channelId = "com.pelmerio.notification.CONSTANT",
            isAutoCancel = false,
            dismissable = false
        )

        "com.pelmerio.notification.ALERT" -> createNotification(
            id = id,
            title = title ?: res.getString(R.string.alert_notification_channel_name),
            message = message,
            channelId = "com.pelmerio.notification.ALERT",
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            isAutoCancel = true,
            dismissable = false
        )

        "com.pelmerio.notification.BILLING" -> createNotification(
            id = id,
            title = title ?: res.getString(R.string.billing_notification_channel_name),
            message = message,
            channelId = "com.pelmerio.notification.BILLING",
            icon = R.drawable.ic_credit_card,
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            timestamp = System.currentTimeMillis(),
            isAutoCancel = true,
            dismissable = true
        )

        "com.pelmerio.notification.GENERIC" -> createNotification(
            id = id,
            title = title ?: res.getString(R.string.generic_notification_channel_name),
            message = message,
            channelId = "com.pelmerio.notification.GENERIC",
            duration = NotificationDismissCompatWorker.DEFAULT_AUTO_DISMISS_TIME_MS,
            isAutoCancel = true,
            dismissable = true
        )

        "com.pelmerio.notification.CAPTIVE" -> createNotification(
            id = id,
            title = title ?: res.getString(R.string.captive_notification_channel_name),
            message = message,
            channelId = "com.pelmerio.notification.CAPTIVE",
            duration = NotificationDismissCompatWorker.DEFAULT_AUTO_DISMISS_TIME_MS,
            isAutoCancel = true,
            intent = captiveIntent,
            dismissable = true
        )

        else -> null
    }
}
