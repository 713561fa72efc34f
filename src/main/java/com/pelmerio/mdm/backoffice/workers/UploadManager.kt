/*
 * Sends one HTTPS multipart/form-data POST that carries a username field, a password field and a
 * single "file" part, then reports through a callback whether the upload worked. The file part
 * holds the bytes of the first file, followed directly by the bytes of the optional second file.
 * Success means the response body contains the text "success":true. Any Exception thrown during
 * the upload is logged and turned into a false result, so the callback is reached in both cases.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.backoffice.LLog
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadManager {

    /**
     * Only openConnection is moved to Dispatchers.IO. Every later write and read runs on the
     * caller's dispatcher.
     */
    suspend fun uploadFileToServer(
        fileToUpload: File,
        fileToUpload2: File?,
        serverUrl: String,
        username: String,
        password: String,
        uploadFilename: String,
        res: UploadManagerCallback
    ) {
        // These checks are only logged. If the first file is missing, FileInputStream throws below
        // and the result becomes false.
        val b1 = fileToUpload.exists()
        val b2 = fileToUpload2?.exists()
        LLog.D(LLog.GetLogCategory(), "File 1: $b1, File 2: $b2")
        val ok = try {
            val url = URL(serverUrl)
            val conn = withContext(Dispatchers.IO) { url.openConnection() }
            // A URL that does not open an HttpsURLConnection fails this cast, and the outer catch
            // turns that into false.
            val conn2 = conn as HttpsURLConnection
            // The first 15 characters of a random UUID are the first two hex groups, a dash and
            // one more character.
            val boundary = "------------------------" + UUID.randomUUID().toString().substring(0, 15)
            conn2.doInput = true
            conn2.doOutput = true
            conn2.useCaches = false
            conn2.requestMethod = "POST"
            conn2.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Getting the output stream starts the request, so every property above must already
            // be set.
            val output = DataOutputStream(conn2.outputStream)
            try {

            // Add username part
            output.writeBytes("--" + boundary + "\r\n")
            // Each field is written as the delimiter, a header, a blank line, the value and then
            // CRLF.
            output.writeBytes("Content-Disposition: form-data; name=\"username\"\r\n\r\n" + username + "\r\n")

            // Add password part
            output.writeBytes("--" + boundary + "\r\n")
            output.writeBytes("Content-Disposition: form-data; name=\"password\"\r\n\r\n" + password + "\r\n")

            // Files part
            // Start of file part
            output.writeBytes("--" + boundary + "\r\n")
            // The part is always labelled text/plain, whatever the file holds.
            output.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"${uploadFilename}\"\r\n")
            output.writeBytes("Content-Type: text/plain\r\n\r\n")
            // Read the file
            LLog.D(LLog.GetLogCategory(), "Opening file " + fileToUpload.path + " for reading...")
            val fis1 = FileInputStream(fileToUpload)
            try {
            // Copies the file in chunks of at most 1 MiB (1048576 bytes), sized by available(). A
            // 2.5 MiB file gives a 1 MiB buffer and reads of 1 MiB, 1 MiB and 0.5 MiB. The loop
            // stops when a read returns 0 or -1. An empty file gets a zero-length buffer and
            // writes nothing.
            var bytesAvailable = fis1.available()
            var maxBufferSize = 1024 * 1024
            var bufferSize = Math.min(bytesAvailable, maxBufferSize)
            val buffer = ByteArray(bufferSize)
            var bytesRead = fis1.read(buffer, 0, buffer.size)
            while (bytesRead > 0) {
                output.write(buffer, 0, bufferSize)
                bytesAvailable = fis1.available()
                bufferSize = Math.min(bytesAvailable, maxBufferSize)
                bytesRead = fis1.read(buffer, 0, bufferSize)
            }

            // End of file part
            try {
                // The second file goes into the same part with no boundary between the two files.
                // Any failure here is logged and swallowed, so the first file's upload still goes
                // ahead.
                if (fileToUpload2?.exists() == true) {
                    // Read the second file
                    LLog.D(LLog.GetLogCategory(), "Opening file " + fileToUpload2.path + " for reading...")
                    val fis2 = FileInputStream(fileToUpload2)
                    try {
                    bytesAvailable = fis2.available()
                    maxBufferSize = 1024 * 1024
                    bufferSize = Math.min(bytesAvailable, maxBufferSize)
                    val buffer = ByteArray(bufferSize)
                    bytesRead = fis2.read(buffer, 0, buffer.size)
                    while (bytesRead > 0) {
                        output.write(buffer, 0, bufferSize)
                        bytesAvailable = fis2.available()
                        bufferSize = Math.min(bytesAvailable, maxBufferSize)
                        bytesRead = fis2.read(buffer, 0, bufferSize)
                    }
                    } finally {
                        fis2.close()
                    }
                }
            } catch (ex: Exception) {
                LLog.D(LLog.GetLogCategory(), "Failed to upload second log file. It's probably not there." + ex.toString())
                ex.printStackTrace()
            }
            } finally {
                fis1.close()
            }
            // Ends the file part, then writes the closing delimiter with its trailing "--".
            output.writeBytes("\r\n")
            output.writeBytes("--$boundary--\r\n")

            // Reading the response sends the request. An HTTP error status makes getInputStream
            // throw, which leads to false.
            val `is` = conn2.inputStream
            val response = `is`.bufferedReader().use { it.readText() }
            LLog.D(
                LLog.GetLogCategory(),
                "Response Code for upload file: conn.code: " + conn2.responseCode + ", " + response + ", " + serverUrl
            )
            // This is a plain substring test on the raw body. A body of {"success": true}, with a
            // space, gives false.
            response.contains("\"success\":true")
            } finally {
                // Runs whether or not the response read succeeds.
                output.close()
                conn2.disconnect()
            }
        } catch (ex: Exception) {
            // The log message names the user and the file but not the password.
            LLog.E(
                LLog.GetLogCategory(),
                "Failed to upload file ${fileToUpload.absolutePath} to $serverUrl for user $username.\nError: $ex"
            )
            ex.printStackTrace()
            false
        }

        // Called once, after the try/catch, with whatever result the upload produced.
        res.onResponse(ok)
    }

    interface UploadManagerCallback {
        fun onResponse(success: Boolean)
    }
}
