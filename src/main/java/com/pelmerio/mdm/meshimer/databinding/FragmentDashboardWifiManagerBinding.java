/*
 * Gives typed access to a SwitchCompat and a TextView in the fragment_dashboard_wifi_manager
 * layout. bind casts the inflated root to LinearLayout, fetches both views by id through
 * Views.require, and hands all three views to the private constructor.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_wifi_manager.xml. */
public final class FragmentDashboardWifiManagerBinding {
    private final LinearLayout rootView;
    /**
     * setChecked also calls any OnCheckedChangeListener already set, so set the state before
     * adding a listener when the listener should not fire.
     */
    public final SwitchCompat wifiSwitchStatus;
    public final TextView tvHotspotName;

    private FragmentDashboardWifiManagerBinding(LinearLayout rootView, SwitchCompat wifiSwitchStatus, TextView tvHotspotName) {
        this.rootView = rootView;
        this.wifiSwitchStatus = wifiSwitchStatus;
        this.tvHotspotName = tvHotspotName;
    }

    public LinearLayout getRoot() { return rootView; }

    public static FragmentDashboardWifiManagerBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    /**
     * With a true attachToParent, the parent must be non-null because parent.addView runs after
     * inflation.
     */
    public static FragmentDashboardWifiManagerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_wifi_manager, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentDashboardWifiManagerBinding bind(View rootView) {
        return new FragmentDashboardWifiManagerBinding((LinearLayout) rootView,
                Views.require(rootView, R.id.wifi_switch_status),
                Views.require(rootView, R.id.tv_hotspot_name));
    }
}
