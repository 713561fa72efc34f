/*
 * Reads the pending app record, an uninstall-detection flag and the first policy config, then
 * works out whether the current moment falls inside a configured daily delay window. It passes all
 * of this to ReceiverPackages.handleReceivedIntent on the Default dispatcher, and only after that
 * returns does it run the meta-apps handling. The window check parses a "start|duration" string
 * and builds today's interval from it. The end of that interval is clamped to 23:59:59 before the
 * current time is tested against it.
 */
package com.pelmerio.mdm.backoffice.receivers

import android.content.Context
import android.content.Intent

import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.AppInProcess

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

import org.threeten.extra.Interval

internal class ReceiverPackagesOnReceive(
    private val packageInProgress: String,
    private val packages: ReceiverPackages,
    private val context: Context,
    private val intent: Intent,
    private val packageReplaced: Boolean
) {
    suspend fun run() {

        val appInProcess: AppInProcess? =
            AppDatabase.appInProcessRepository.getPackageInProcess(packageInProgress)

        // detectUninstall is true only when AppDatabaseHelper.getFunctionType() returns 0.
        val detectUninstall = (AppDatabaseHelper.getFunctionType() == 0)

        // Only the first emission of the policy config flow is read; a null config makes
        // isPolicyDelayed false and metaApps null.
        val updatePolicy = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()

        val isPolicyDelayed: Boolean = isUpdatePolicyDelayed(
            updatePolicy?._delay_update_policy
        )

        // run suspends until handleReceivedIntent finishes, so handleMetaAppsSituation always runs
        // after it.
        withContext(Dispatchers.Default) {
            packages.handleReceivedIntent(
                context,
                packageInProgress,
                packageReplaced,
                intent,
                detectUninstall,
                appInProcess,
                isPolicyDelayed
            )
        }

        val metaApps : List<String>? = updatePolicy?._meta_apps

        packages.handleMetaAppsSituation(context, intent, packageInProgress, metaApps)
    }

    /**
     * Expects "start|duration", e.g. "22:30|1:15": start 22:30:00, duration 1h 15m, giving a
     * window of today 22:30 to 23:45; it returns true only while the current time is inside that
     * window.
     */
    private fun isUpdatePolicyDelayed(rawConfig: String?): Boolean {

        if (rawConfig.isNullOrEmpty()) {
            // Nothing was supplied -> nothing can be done -> no delay
            return false
        }

        // First parse the config
        val policyConfigList: List<String>? = try {
            rawConfig.split("|")
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[dUP] Malformed delay UP config time: $rawConfig")
            null
        }

        val start: LocalTime? = policyConfigList?.getOrNull(0)?.let {
            try {

                // A start with a single colon such as "22:30" gets ":00" appended so that
                // ISO_LOCAL_TIME parses it as 22:30:00; other forms are parsed as given, and a
                // parse failure leaves start null.
                if (it.count { c -> c == ':' } == 1) {
                    LocalTime.parse("$it:00", DateTimeFormatter.ISO_LOCAL_TIME)
                } else {
                    LocalTime.parse(it, DateTimeFormatter.ISO_LOCAL_TIME)
                }
            } catch (e: Exception) {
                LLog.E(
                    LLog.GetLogCategory(),
                    "[dUP] Malformed delay UP config time - start time : $it"
                )
                null
            }
        }

        // Without a duration part there is nothing to check
        val rawDuration = policyConfigList?.getOrNull(1) ?: return false

        val duration: List<String>? = rawDuration.let {
            try {
                it.split(":")
            } catch (e: Exception) {
                LLog.E(
                    LLog.GetLogCategory(),
                    "[dUP] Malformed delay UP config time - duration: $it"
                )
                null
            }
        }

        // A missing or non-numeric hour or minute part becomes null, which sends control to the
        // warning branch below.
        val hours = duration?.getOrNull(0)?.toLongOrNull()
        val minutes = duration?.getOrNull(1)?.toLongOrNull()

        LLog.I(
            LLog.GetLogCategory(),
            "[dUP] UP Delay starts at ${start?.format(DateTimeFormatter.ISO_LOCAL_TIME)} - duration ${hours}h ${minutes}m"
        )

        if (start != null && hours != null && minutes != null) {


            val startTime = LocalDateTime.of(LocalDate.now(), start)
            val endTime = LocalDateTime.of(LocalDate.now(), start).plusHours(hours).plusMinutes(minutes)

            // Dirty quick fix for handling a given end time after 00:00
            // If the supplied range exceeds the end of the day the end is coerced to the end of the day (23:59:59)

            val endOfDay = LocalDate.now().atStartOfDay().plusDays(1).minusSeconds(1)
            // Example: start 23:00 with duration 2:00 gives an end of 01:00 on the next day, which
            // is clamped to 23:59:59 today, so the window becomes 23:00 to 23:59:59.
            val fixedEndTime = if(endTime.isAfter(endOfDay)) {
                LLog.E(LLog.GetLogCategory(), "[dUP] Delay UP - Coercing end time to end of day -> supplied interval exceeds 24h")
                endOfDay
            } else {
                endTime
            }

            // This can happen with a negative duration: "10:00|-1:00" gives an end of 09:00, so
            // the result is false.
            if (fixedEndTime.isBefore(startTime)) {
                // Config time is invalid
                LLog.E(
                    LLog.GetLogCategory(),
                    "[dUP] Delay UP config time error : Endtime is before start -> raw: $rawConfig"
                )
                return false
            }


            try {
                // Both ends and the current time are converted with the zone offset read at call
                // time, so all three are compared on the same basis.
                val startInstant = startTime.toInstant(
                    ZonedDateTime.now().offset
                )
                val endInstant = fixedEndTime.toInstant(ZonedDateTime.now().offset)

                // The threeten-extra Interval includes its start and excludes its end, so the
                // exact end instant does not count as delayed.
                val rangeInstant = Interval.of(startInstant, endInstant)


                // Now check for the current time to match
                if (rangeInstant.contains(LocalDateTime.now().toInstant(ZonedDateTime.now().offset))) {
                    // we're in the timeframe to delay - return true
                    return true

                }
            } catch (e: Exception) {
                LLog.E(
                    LLog.GetLogCategory(),
                    "[dUP] Delay UP config : Couldn't create interval",
                    e
                )
            }
        } else {
            LLog.W(LLog.GetLogCategory(), "[dUP] Delay UP - invalid data - can't enable")
        }
        // If the code reaches this statement no delay should happen
        return false
    }
}
