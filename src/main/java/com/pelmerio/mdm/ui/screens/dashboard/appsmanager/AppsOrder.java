/*
 * Lists the keys apps can be ordered by: app name or package name.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager;

public enum AppsOrder {
    APP_NAME, PACKAGE_NAME
}
