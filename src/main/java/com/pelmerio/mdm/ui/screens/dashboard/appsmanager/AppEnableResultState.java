/*
 * Lists three results: remains disabled, will be enabled, and requested for review.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager;

public enum AppEnableResultState {

    REMAINS_DISABLED,

    WILL_BE_ENABLED,

    REQUESTED_FOR_REVIEW,

}
