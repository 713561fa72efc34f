/*
 * Joins an AppManagement's apk and rule into one comma-separated string.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.entities.AppManagement

private fun appManagementToString(appManagement: AppManagement): String {
    return "${appManagement.apk},${appManagement.rule}"
}
