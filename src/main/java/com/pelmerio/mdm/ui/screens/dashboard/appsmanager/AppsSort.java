/*
 * Lists the two sort directions, ascending and descending.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager;

public enum AppsSort {
    ASCENDING,
    DESCENDING
}
