/*
 * Lists thirteen dashboard option actions, with one constant for each option.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options;

public enum DashboardOptionAction {
    SendLogs, SSL, Uninstall, Debug, PublicWiFi, VPN, AppsManager, AppsStore, GPlayWebview, About, Policy, Help, Settings
}
