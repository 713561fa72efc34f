/*
 * Builds a device ID by reading the DRM unique-ID property, hashing it with SHA-256 and
 * hex-encoding the 32-byte digest into 64 lowercase characters. Any exception in that path yields
 * a fixed fallback string instead of propagating, and the DRM session is released afterwards.
 */
package com.pelmerio.mdm.backoffice

import android.media.MediaDrm
import android.os.Build
import java.security.MessageDigest
import java.util.UUID
import org.koin.java.KoinJavaComponent.inject

object UniqueDeviceID {
    private val helper by inject<Helper>(Helper::class.java)
    fun getUniqueId(): String {
        // Widevine DRM scheme UUID
        val wvDrmUUID = UUID(-1301668207276963122L, -6645017420763422227L)
        var wvDrm: MediaDrm? = null
        var unique_id: String = ""
        try {
            wvDrm = MediaDrm(wvDrmUUID)
            val widevineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            val messageDigest = MessageDigest.getInstance("SHA-256")
            messageDigest.update(widevineId)
            val output = messageDigest.digest()
            unique_id = toHexString(output)

        } catch (e: Exception) {
            // Failure to open the session, read the property or hash it returns this constant.
            unique_id = "123456789"
        } finally {
            helper
            // wvDrm stays null if the MediaDrm constructor threw, so the safe call skips release.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) wvDrm?.release() else wvDrm?.release()

        }
        return unique_id
    }

    /**
     * Each byte becomes two hex digits via %02x; a negative byte such as -1 prints as ff.
     */
    fun toHexString(bytes: ByteArray): String {
        val sb = StringBuilder()
        sb.append("")
        var i = 0
        for (b in bytes) {
            i++
            if (i > 1) sb.append("")
            sb.append(String.format("%02x", b))
        }
        sb.append("")
        return sb.toString()
    }
}
