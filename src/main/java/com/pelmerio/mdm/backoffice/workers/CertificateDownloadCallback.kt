package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.PelmerioApp
import java.io.File

/** After a certificate download: installs it through the back end when asked to (DownloadWorker's EXECUTE_SUCCESS_BLOCK). */
class CertificateDownloadCallback(val path: String, val fileName: String, val execute: Boolean) : () -> Boolean {
    override fun invoke() = !execute || PelmerioApp.instance.restrictionsManager?.helper?.installSSLCertificate(File(path, fileName)) == true
}
