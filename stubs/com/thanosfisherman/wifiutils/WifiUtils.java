// Stand-in for thanosfisherman's WifiUtils (not served by any registry here): enableWifi, disableWifi and scanWifi over Android's WifiManager.
package com.thanosfisherman.wifiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import java.util.List;

public final class WifiUtils {
    public interface WifiStateListener { void isSuccess(boolean isSuccess); }
    public interface ScanResultsListener { void onScanResults(List<ScanResult> scanResults); }

    private final Context context;
    private final WifiManager wifi;
    private ScanResultsListener scanListener;

    private WifiUtils(Context context) {
        this.context = context.getApplicationContext();
        wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) { return new WifiUtils(context); }

    @SuppressWarnings("deprecation")
    public void enableWifi(WifiStateListener listener) {
        boolean ok = wifi.isWifiEnabled() || wifi.setWifiEnabled(true);
        if (listener != null) listener.isSuccess(ok);
    }

    @SuppressWarnings("deprecation")
    public void disableWifi() { wifi.setWifiEnabled(false); }

    public WifiUtils scanWifi(ScanResultsListener listener) { scanListener = listener; return this; }

    /** Starts a scan; the listener gets the results once Android reports them. */
    @SuppressWarnings("deprecation")
    public void start() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                context.unregisterReceiver(this);
                if (scanListener != null) scanListener.onScanResults(wifi.getScanResults());
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
        wifi.startScan();
    }
}
