package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.PelmerioApp

/**
 * Rama alt: envía las listas de apps al servidor en el contexto del scope de la aplicación.
 */
internal suspend fun altUpdateSendApps(
    helper: Helper,
    usrAppsList: List<UsrAppDetail>,
    sysAppsList: List<UsrAppDetail>,
    disabledList: ArrayList<String>
) {
    // Passes the application scope's coroutine context rather than the caller's; the three lists
    // are forwarded unchanged.
    helper.sendAppsToServer(
        PelmerioApp.instance.applicationScope.coroutineContext,
        usrAppsList,
        sysAppsList,
        disabledList
    )
}
