package com.pelmerio.mdm.backoffice.handlers

import android.widget.ProgressBar
import com.pelmerio.mdm.db.entities.AppState
import com.pelmerio.mdm.db.entities.ManagedApp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/** Holds the restrictions back end the function type picks; helper and restrictions name the same object. */
class RestrictionsManager(val helper: IRestrictions?) {
    val restrictions: IRestrictions? get() = helper

    suspend fun setPackageState(apps: List<ManagedApp>, pb: ProgressBar?) = helper?.setPackageState(apps, pb)

    suspend fun setPackageInstallState(apps: List<ManagedApp>) = helper?.setPackageInstallState(apps)

    /** The apps the back end has disabled, with label and icon. */
    fun getAllDisabledApps(): Flow<List<AppState>> = when (val h = helper) {
        is KManager -> flow { h.getAllDisabledApps(this) }.catch { emitEmptyDisabledApps(it) }
        is GManager -> flow(AllDisabledAppsLambda(h))
        else -> flowOf(emptyList())
    }
}
