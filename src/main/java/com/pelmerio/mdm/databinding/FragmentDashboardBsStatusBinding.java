/*
 * Holds the views of a status panel whose root is a ConstraintLayout. bind looks up ten text views
 * by id under that root, one label and one status view for each of five items, and hands them to
 * the constructor. The constructor stores each view in a public final field for direct access.
 */
package com.pelmerio.mdm.databinding;

import android.view.View;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;
import com.pelmerio.mdm.meshimer.R;

public final class FragmentDashboardBsStatusBinding {
    public final AppCompatTextView tvAppDetectLabel;
    public final AppCompatTextView tvAppDetectStatusLabel;
    public final AppCompatTextView tvCoreServiceLabel;
    public final AppCompatTextView tvCoreServiceStatusLabel;
    public final AppCompatTextView tvDebugModeLabel;
    public final AppCompatTextView tvDebugModeStatusLabel;
    public final AppCompatTextView tvGlobalProxyLabel;
    public final AppCompatTextView tvGlobalProxyStatusLabel;
    public final AppCompatTextView tvVPNLabel;
    public final AppCompatTextView tvVPNStatusLabel;

    public FragmentDashboardBsStatusBinding(ConstraintLayout constraintLayout, AppCompatTextView tvAppDetectLabel, AppCompatTextView tvAppDetectStatusLabel, AppCompatTextView tvCoreServiceLabel, AppCompatTextView tvCoreServiceStatusLabel, AppCompatTextView tvDebugModeLabel,  AppCompatTextView tvDebugModeStatusLabel, AppCompatTextView tvGlobalProxyLabel, AppCompatTextView tvGlobalProxyStatusLabel, AppCompatTextView tvVPNLabel, AppCompatTextView tvVPNStatusLabel) {
        this.tvAppDetectLabel = tvAppDetectLabel;
        this.tvAppDetectStatusLabel = tvAppDetectStatusLabel;
        this.tvCoreServiceLabel = tvCoreServiceLabel;
        this.tvCoreServiceStatusLabel = tvCoreServiceStatusLabel;
        this.tvDebugModeLabel = tvDebugModeLabel;
        this.tvDebugModeStatusLabel = tvDebugModeStatusLabel;
        this.tvGlobalProxyLabel = tvGlobalProxyLabel;
        this.tvGlobalProxyStatusLabel = tvGlobalProxyStatusLabel;
        this.tvVPNLabel = tvVPNLabel;
        this.tvVPNStatusLabel = tvVPNStatusLabel;
    }

    /** Binds the views of R.layout.fragment_dashboard_bs_status, whose root is the ConstraintLayout. */
    public static FragmentDashboardBsStatusBinding bind(View rootView) {
        // All ten view arguments share one type, so their order must match the constructor
        // parameters exactly; a swap still compiles but wires the wrong views. The cast throws
        // ClassCastException if the root is not a ConstraintLayout.
        return new FragmentDashboardBsStatusBinding((ConstraintLayout) rootView,
                find(rootView, R.id.tvAppDetectLabel),
                find(rootView, R.id.tvAppDetectStatusLabel),
                find(rootView, R.id.tvCoreServiceLabel),
                find(rootView, R.id.tvCoreServiceStatusLabel),
                find(rootView, R.id.tvDebugModeLabel),
                find(rootView, R.id.tvDebugModeStatusLabel),
                find(rootView, R.id.tvGlobalProxyLabel),
                find(rootView, R.id.tvGlobalProxyStatusLabel),
                find(rootView, R.id.tvVPNLabel),
                find(rootView, R.id.tvVPNStatusLabel));
    }

    /**
     * Returns the child with the given id and throws a NullPointerException naming the resource
     * when the layout lacks it, so bind never builds a binding with null fields.
     */
    private static AppCompatTextView find(View rootView, int id) {
        AppCompatTextView view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        return view;
    }
}
