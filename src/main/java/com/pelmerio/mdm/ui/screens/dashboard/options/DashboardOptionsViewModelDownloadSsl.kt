/*
 * Asks the certificate handler for its available certificates and ignores the result.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import com.pelmerio.mdm.backoffice.CertificatesHandler

internal suspend fun DashboardOptionsViewModel.downloadSSL() {
    CertificatesHandler.instance.getAvailableCertificates()
}
