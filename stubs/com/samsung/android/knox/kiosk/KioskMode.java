// Stand-in for Samsung Knox SDK's KioskMode (vendor SDK, no registry serves it).
package com.samsung.android.knox.kiosk;

public class KioskMode {
    private boolean taskManager = true;

    public boolean allowTaskManager(boolean allow) { taskManager = allow; return true; }
    public boolean isTaskManagerAccessAllowed(boolean showMsg) { return taskManager; }
}
