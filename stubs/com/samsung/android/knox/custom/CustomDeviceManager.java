// Stand-in for Samsung Knox custom SDK's CustomDeviceManager (vendor SDK, no registry serves it).
package com.samsung.android.knox.custom;

public class CustomDeviceManager {
    private static final CustomDeviceManager INSTANCE = new CustomDeviceManager();
    private final SettingsManager settingsManager = new SettingsManager();

    public static CustomDeviceManager getInstance() { return INSTANCE; }
    public SettingsManager getSettingsManager() { return settingsManager; }
}
