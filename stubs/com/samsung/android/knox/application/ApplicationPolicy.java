// Stand-in for Samsung Knox SDK's ApplicationPolicy (vendor SDK, no registry serves it): keeps the lists and states it is given; installs and uninstalls go through Android's PackageInstaller.
package com.samsung.android.knox.application;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import com.samsung.android.knox.AppIdentity;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {
    private final Context context;
    private final Set<String> preventStart = new LinkedHashSet<>(), uninstallDisabled = new LinkedHashSet<>(),
            installBlack = new LinkedHashSet<>(), disabledApps = new LinkedHashSet<>(), forceStopBlack = new LinkedHashSet<>(),
            clearDataBlack = new LinkedHashSet<>(), batteryWhite = new LinkedHashSet<>();
    private final Map<ComponentName, Boolean> components = new HashMap<>();
    private boolean batterySaverAllowed = true;

    public ApplicationPolicy(Context context) { this.context = context; }

    /**
     * Only records the state and does not enable or disable the component as Knox does, so the
     * getter reports what was set here and treats a component never set as enabled.
     */
    public boolean setApplicationComponentState(ComponentName component, boolean enable) { components.put(component, enable); return true; }
    public boolean getApplicationComponentState(ComponentName component) { return !Boolean.FALSE.equals(components.get(component)); }

    public List<String> addPackagesToPreventStartBlackList(List<String> packages) { return addAll(preventStart, packages); }
    public List<String> removePackagesFromPreventStartBlackList(List<String> packages) {
        List<String> removed = new ArrayList<>();
        for (String p : packages) if (preventStart.remove(p)) removed.add(p);
        return removed;
    }
    public List<String> getPackagesFromPreventStartBlackList() { return new ArrayList<>(preventStart); }

    public void setApplicationUninstallationEnabled(String pkg) { uninstallDisabled.remove(pkg); }
    public void setApplicationUninstallationDisabled(String pkg) { uninstallDisabled.add(pkg); }
    public boolean getApplicationUninstallationEnabled(String pkg) { return !uninstallDisabled.contains(pkg); }

    public void setApplicationInstallationEnabled(String pkg) { installBlack.remove(pkg); }
    public List<String> getApplicationsFromInstallBlackList(boolean unused) { return new ArrayList<>(installBlack); }

    public boolean setEnableApplication(String pkg) { disabledApps.remove(pkg); return true; }
    /**
     * Only adds the package to this stub's disabled set; unlike Knox, the app itself stays enabled
     * and can still run.
     */
    public boolean setDisableApplication(String pkg) { disabledApps.add(pkg); return true; }
    public void enableAndroidMarket() { setEnableApplication("com.android.vending"); }
    public void disableAndroidMarket() { setDisableApplication("com.android.vending"); }
    public void enableYouTube() { setEnableApplication("com.google.android.youtube"); }
    public void disableYouTube() { setDisableApplication("com.google.android.youtube"); }
    /** false: the disabled packages; true: the installed packages that are not disabled. */
    public String[] getApplicationStateList(boolean state) {
        if (!state) return disabledApps.toArray(new String[0]);
        List<String> enabled = new ArrayList<>();
        for (android.content.pm.ApplicationInfo ai : context.getPackageManager().getInstalledApplications(0))
            if (!disabledApps.contains(ai.packageName)) enabled.add(ai.packageName);
        return enabled.toArray(new String[0]);
    }

    public boolean isBatterySaverAllowed() { return batterySaverAllowed; }
    public void setBatterySaverAllowed(boolean allowed) { batterySaverAllowed = allowed; }
    public int addPackageToBatteryOptimizationWhiteList(AppIdentity app) { batteryWhite.add(app.getPackageName()); return 0; }
    public List<String> getPackagesFromBatteryOptimizationWhiteList() { return new ArrayList<>(batteryWhite); }
    public boolean addPackagesToForceStopBlackList(List<String> packages) { addAll(forceStopBlack, packages); return true; }
    public List<String> getPackagesFromForceStopBlackList() { return new ArrayList<>(forceStopBlack); }
    public boolean addPackagesToClearDataBlackList(List<String> packages) { addAll(clearDataBlack, packages); return true; }
    public boolean removePackagesFromClearDataBlackList(List<String> packages) { clearDataBlack.removeAll(packages); return true; }
    public List<String> getPackagesFromClearDataBlackList() { return new ArrayList<>(clearDataBlack); }

    /** Writes the APK into a PackageInstaller session and commits it; false if that fails. */
    public boolean updateApplication(String apkPath) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        try {
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apkPath); OutputStream out = session.openWrite("base.apk", 0, -1)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    session.fsync(out);
                }
                session.commit(statusSender("INSTALL"));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The keep-data flag is ignored: PackageInstaller.uninstall removes the app's data, unlike
     * Knox, which keeps data and cache when the flag is true; true is returned before the
     * uninstall outcome is known.
     */
    public boolean uninstallApplication(String pkg, boolean keepData) {
        context.getPackageManager().getPackageInstaller().uninstall(pkg, statusSender("UNINSTALL"));
        return true;
    }

    private IntentSender statusSender(String what) {
        Intent i = new Intent("com.samsung.android.knox.stub." + what + "_STATUS").setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }

    private static List<String> addAll(Set<String> set, List<String> packages) {
        List<String> added = new ArrayList<>();
        for (String p : packages) { set.add(p); added.add(p); }
        return added;
    }
}
