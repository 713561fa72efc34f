package com.pelmerio.mdm.backoffice

import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import java.io.File
import java.io.IOException

/**
 * Checks the Android 11 location before the older one, so it wins when both exist. On success the
 * path is saved under WHATSAPP_MEDIA_FULLPATH. On failure that key is removed, so no stale path is
 * left behind.
 */
fun detectWhatsappMediaFoldersLookup(): Result<String?> {
    val possibleAndroid11WhatsappLookupPath = "/sdcard/Android/media/com.whatsapp/WhatsApp/Media"
    val possibleAndroid10WhatsappLookupPath = "/sdcard/WhatsApp/Media"

    val whatsappMediaFoldersPath =
        try {
            when {
                File(possibleAndroid11WhatsappLookupPath).exists() -> possibleAndroid11WhatsappLookupPath
                File(possibleAndroid10WhatsappLookupPath).exists() -> possibleAndroid10WhatsappLookupPath
                else -> null
            }
        } catch (e: IOException) {
            LLog.E(LLog.GetLogCategory(), "[-WMD-] IO Error reading Whatsapp Media folder location ! $e")
            null
        }
    return if (whatsappMediaFoldersPath != null) {
        LLog.I(LLog.GetLogCategory(), "[-WMD-] Whatsapp Media folder found at $whatsappMediaFoldersPath")
        GlobalSharedPreferences.put("WHATSAPP_MEDIA_FULLPATH", whatsappMediaFoldersPath)
        Result.success(whatsappMediaFoldersPath)
    } else {
        LLog.E(LLog.GetLogCategory(), "[-WMD-] Whatsapp installed but Media folder not found")
        val edit = GlobalSharedPreferences.getEdit()
        edit.remove("WHATSAPP_MEDIA_FULLPATH").commit()
        Result.failure(Exception("Whatsapp installed but Media folder not found"))
    }
}
