/*
 * Gives typed access to a WebView, a ProgressBar, two LinearLayouts and a TextView in the
 * fragment_dashboard_wifi layout. bind casts the inflated root to FrameLayout and fetches the five
 * children by id through Views.require, in constructor order. The private constructor only stores
 * them.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_wifi.xml. */
public final class FragmentDashboardWifiBinding {
    private final FrameLayout rootView;
    /**
     * JavaScript and the other WebView settings keep their defaults until the caller changes them.
     */
    public final WebView captiveWebView;
    public final ProgressBar captiveProgressBar;
    public final LinearLayout captiveLayoutFalse;
    /**
     * Typed as LinearLayout; the TextView of this pair is tvWarningTimeoutText.
     */
    public final LinearLayout tvWarningTimeout;
    public final TextView tvWarningTimeoutText;

    /**
     * Two parameters are LinearLayouts, so swapping captiveLayoutFalse and tvWarningTimeout in a
     * call would still compile.
     */
    private FragmentDashboardWifiBinding(FrameLayout rootView, WebView captiveWebView, ProgressBar captiveProgressBar, LinearLayout captiveLayoutFalse, LinearLayout tvWarningTimeout, TextView tvWarningTimeoutText) {
        this.rootView = rootView;
        this.captiveWebView = captiveWebView;
        this.captiveProgressBar = captiveProgressBar;
        this.captiveLayoutFalse = captiveLayoutFalse;
        this.tvWarningTimeout = tvWarningTimeout;
        this.tvWarningTimeoutText = tvWarningTimeoutText;
    }

    public FrameLayout getRoot() { return rootView; }

    public static FragmentDashboardWifiBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentDashboardWifiBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach set to false returns the layout's root itself. With attach set to true, the
        // parent would come back instead and break the cast in bind.
        View root = inflater.inflate(R.layout.fragment_dashboard_wifi, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentDashboardWifiBinding bind(View rootView) {
        return new FragmentDashboardWifiBinding((FrameLayout) rootView,
                Views.require(rootView, R.id.captive_web_view),
                Views.require(rootView, R.id.captive_progress_bar),
                Views.require(rootView, R.id.captive_layout_false),
                Views.require(rootView, R.id.tv_warning_timeout),
                Views.require(rootView, R.id.tv_warning_timeout_text));
    }
}
