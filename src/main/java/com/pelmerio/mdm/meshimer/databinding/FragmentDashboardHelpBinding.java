/*
 * Gives typed access to a WebView, a ProgressBar and a TextView in the fragment_dashboard_help
 * layout. inflate passes the layout's root to bind, which casts it to FrameLayout and fetches the
 * three views by id through Views.require for the private constructor.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_help.xml. */
public final class FragmentDashboardHelpBinding {
    private final FrameLayout rootView;
    /**
     * JavaScript stays off unless the caller enables it through getSettings().
     */
    public final WebView wvGtHelp;
    public final ProgressBar wvGtProgress;
    public final TextView wvGtProgressText;

    private FragmentDashboardHelpBinding(FrameLayout rootView, WebView wvGtHelp, ProgressBar wvGtProgress, TextView wvGtProgressText) {
        this.rootView = rootView;
        this.wvGtHelp = wvGtHelp;
        this.wvGtProgress = wvGtProgress;
        this.wvGtProgressText = wvGtProgressText;
    }

    public FrameLayout getRoot() { return rootView; }

    /**
     * With no parent, the layout_ attributes on the root are not applied.
     */
    public static FragmentDashboardHelpBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentDashboardHelpBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_help, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentDashboardHelpBinding bind(View rootView) {
        // A root that is not a FrameLayout fails here with ClassCastException, before any lookup
        // runs.
        return new FragmentDashboardHelpBinding((FrameLayout) rootView,
                Views.require(rootView, R.id.wv_gt_help),
                Views.require(rootView, R.id.wv_gt_progress),
                Views.require(rootView, R.id.wv_gt_progress_text));
    }
}
