package com.pelmerio.mdm.network.tasks

import android.accounts.NetworkErrorException
import com.google.android.gms.dynamite.zzo
import com.google.firebase.crashlytics.internal.settings.Settings
import com.google.firebase.crashlytics.internal.settings.SettingsJsonTransform
import com.google.gson.internal.ObjectConstructor
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.objects.UserCredentials
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.network.Failure
import com.pelmerio.mdm.network.NetResult
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.Success
import com.pelmerio.mdm.network.buildDefaultOkHttpClient
import com.pelmerio.mdm.network.interfaces.ServiceCredentials
import com.zendesk.belvedere.DefaultLogger
import io.reactivex.rxjava3.functions.Consumer
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.TreeMap
import java.util.TreeSet
import okhttp3.Credentials
import org.json.JSONException
import org.json.JSONObject

// The variant selects which of the shared behaviours (construct, toString) an instance provides.
class CheckCredentials(val variant: Int) : SettingsJsonTransform, ObjectConstructor<Any>, Consumer<Any?> {

    /**
     * Returns Success only for a 200 response whose body reads "ok" (any case, trimmed). Any other
     * response gives AuthFailure carrying the status code. Being offline or any thrown exception
     * gives a Failure wrapping NetworkErrorException.
     */
    suspend operator fun invoke(clientFlag: Boolean, params: UserCredentials?): Any {

        if (NetworkManager.isDeviceConnected()) {
            val baseUrl = "https://api.service.example/"
            val serviceGenerator = NetworkApi(baseUrl)
            val retrofit = serviceGenerator.getInstance()
            // The call factory must be set before build(), so the service created next uses the
            // client chosen by clientFlag.
            retrofit.callFactory(buildDefaultOkHttpClient(clientFlag))
            val service = retrofit.build().create(ServiceCredentials::class.java)
            try {
                // A null params throws here, is caught below, and ends in the network-error
                // Failure rather than AuthFailure.
                val response = service.filteringLogin(Credentials.basic(params!!.username, params!!.password))
                val bodyz = response.body()
                val responseCodez = response.raw().code
                    LLog.D(
                        LLog.GetLogCategory(),
                        "Body: " + bodyz + ", Code: " + responseCodez
                    )

                    // A null body becomes the string "null" through toString(), so a missing body
                    // is treated as an auth failure.
                    if (bodyz.toString().lowercase(Locale.getDefault()).trim() == "ok".trim() && responseCodez == 200) {
                        return Success("Auth Complete")
                    } else {
                        return Failure(NetResult.AuthFailure, responseCodez.toString())
                    }

            } catch (ee: Exception) {
                LLog.E(LLog.GetLogCategory(), ee.toString())
            }
        }
        // Reached both when the device is offline and after a caught exception.
        return Failure(NetworkErrorException(), null)
    }

    override fun accept(t: Any?) {}

    @Throws(JSONException::class)
    override fun buildFromJson(logger: DefaultLogger, json: JSONObject): Settings {
        json.optInt("settings_version", 0)
        val cacheDuration = json.optInt("cache_duration", 3600)
        val uploadRatePerMinute = json.optDouble("on_demand_upload_rate_per_minute", 10.0)
        val backoffBase = json.optDouble("on_demand_backoff_base", 1.2)
        val backoffStepDurationSeconds = json.optInt("on_demand_backoff_step_duration_seconds", 60)
        // Without a "session" object, an empty one is used so the default of 8 applies.
        val sessionJson = if (json.has("session")) json.getJSONObject("session") else JSONObject()
        val sessionData = zzo(sessionJson.optInt("max_custom_exception_events", 8))
        // "features" is required; getJSONObject throws JSONException when it is absent.
        val features = json.getJSONObject("features")
        val featureFlags = Settings.FeatureFlagData(
            features.optBoolean("collect_reports", true),
            features.optBoolean("collect_anrs", false),
            features.optBoolean("collect_build_ids", false)
        )
        val expiresAt = if (json.has("expires_at")) {
            json.optLong("expires_at")
        } else {
            // Example: with the default cache_duration of 3600, this expires 3,600,000 ms after
            // now.
            cacheDuration * 1000L + System.currentTimeMillis()
        }
        return Settings(expiresAt, sessionData, featureFlags, uploadRatePerMinute, backoffBase, backoffStepDurationSeconds)
    }

    /**
     * Variant 2 yields a TreeSet; every other variant yields a TreeMap.
     */
    override fun construct(): Any = when (variant) {
        2 -> TreeSet<Any>()
        else -> TreeMap<Any, Any>()
    }

    override fun toString(): String = when (variant) {
        5 -> "EmptyConsumer"
        else -> super.toString()
    }

    companion object {
        /**
         * Binary search over the newline-separated entries in [bytes] for the entry equal to
         * [labels] joined with dots, starting at [labelIndex]. Returns null when none matches.
         */
        @JvmStatic
        fun binarySearch(bytes: ByteArray, labels: Array<ByteArray>, labelIndex: Int): String? {
            // The search expects sorted entries, each ending in '\n'. The forward scan below
            // relies on that terminator.
            var low = 0
            var high = bytes.size
            while (low < high) {
                var lineBreak = (low + high) / 2
                // Back up to the newline that precedes the probed entry.
                while (lineBreak > -1 && bytes[lineBreak] != '\n'.code.toByte()) lineBreak--
                val start = lineBreak + 1
                var offset = 1
                while (bytes[start + offset] != '\n'.code.toByte()) offset++
                val end = start + offset
                val entryLength = end - start

                // The labels from labelIndex onward are compared as if joined with '.', without
                // building the joined string.
                var currentLabel = labelIndex
                var expectDot = false
                var labelByteIndex = 0
                var byteIndex = 0
                var compareResult: Int
                while (true) {
                    val labelByte: Int
                    if (expectDot) {
                        labelByte = '.'.code
                        expectDot = false
                    } else {
                        labelByte = labels[currentLabel][labelByteIndex].toInt() and 0xff
                    }
                    // Both sides are read as unsigned bytes, so the ordering follows raw UTF-8
                    // byte order.
                    compareResult = labelByte - (bytes[start + byteIndex].toInt() and 0xff)
                    if (compareResult != 0) break
                    byteIndex++
                    labelByteIndex++
                    if (byteIndex == entryLength) break
                    if (labels[currentLabel].size != labelByteIndex) continue
                    if (currentLabel == labels.size - 1) break
                    currentLabel++
                    expectDot = true
                    // Set to -1 so the increment after the emitted dot brings it back to 0.
                    labelByteIndex = -1
                }
                if (compareResult >= 0) {
                    if (compareResult > 0) {
                        // The query sorts after this entry, so the search continues past its
                        // newline.
                        low = end + 1
                        continue
                    }
                    // When one side is a prefix of the other, the remaining lengths decide. A
                    // longer query sorts after the entry and a shorter one before it.
                    val entryBytesLeft = entryLength - byteIndex
                    var labelBytesLeft = labels[currentLabel].size - labelByteIndex
                    for (i in currentLabel + 1 until labels.size) {
                        labelBytesLeft += labels[i].size
                    }
                    if (labelBytesLeft >= entryBytesLeft) {
                        if (labelBytesLeft <= entryBytesLeft) {
                            return String(bytes, start, entryLength, StandardCharsets.UTF_8)
                        }
                        low = end + 1
                        continue
                    }
                }
                // The query sorts before this entry, so the range ends at its preceding newline.
                high = lineBreak
            }
            return null
        }
    }
}
