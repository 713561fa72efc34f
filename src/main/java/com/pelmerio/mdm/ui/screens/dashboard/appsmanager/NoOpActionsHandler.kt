/*
 * Provides one shared handler that ignores every screen action, for callers that need a handler
 * with no behavior.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

internal class NoOpActionsHandler private constructor() : (AppsManagerScreenActions) -> Unit {

    override operator fun invoke(action: AppsManagerScreenActions) {}

    companion object {
        val instance: NoOpActionsHandler = NoOpActionsHandler()
    }

}
