package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.PelmerioApp
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher because it deletes, unzips and copies files; any failure yields an
 * empty list.
 */
suspend fun File.extractApkFiles(): List<File> = withContext(Dispatchers.IO) {
    val context = PelmerioApp.instance.applicationContext
    return@withContext try {
        // Drops the last five characters as the folder name, e.g. "app.apks" becomes "app". A name
        // shorter than five characters throws, and the catch returns an empty list.
        val apks = name.substring(0, name.length - 5)
        val destinationDir = File(
            context.getExternalFilesDir(null),
            apks
        )

        // Clear the destination (delete it recursively if it is a directory)
        if (destinationDir.isDirectory) {
            destinationDir.deleteRecursively()
        } else if (destinationDir.exists()) {
            destinationDir.delete()
        }

        // Creating the folder
        destinationDir.mkdirs()

        // Create a list and save all the apks in it
        var list = LinkedList<File>()
        ZipFile(this@extractApkFiles).use { zFile ->
        val zipFileEntries = zFile.entries()

        while (zipFileEntries.hasMoreElements()) {
            val entry = zipFileEntries.nextElement()
            // Only entries ending in ".apk" are extracted; every other entry is ignored.
            if (!entry.name.endsWith(".apk")) continue
            val newFile = File(destinationDir, entry.name)
            // Skip entries that would be written outside the destination folder
            if (!newFile.canonicalPath.startsWith(destinationDir.canonicalPath + File.separator)) continue
            newFile.parentFile?.mkdirs()
            // Open the stream of the entry, and open a new file here
            val iS = zFile.getInputStream(entry)

            // Copy the stream of the file to the created blank file
            FileOutputStream(newFile).use { oS -> iS.use { it.copyTo(oS) } }
            iS.close()
            list.add(newFile)
        }
        zFile.close()
        return@withContext list
        }
    } catch (e: Exception) {
        LLog.E(
            LLog.GetLogCategory(),
            "[APK-UTILS] Error occurred while extracting archive",
            e
        )
        // Files already extracted before the failure are left on disk.
        emptyList()
    }
}
