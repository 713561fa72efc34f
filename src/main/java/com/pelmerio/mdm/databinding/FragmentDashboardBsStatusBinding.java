package com.pelmerio.mdm.databinding;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds the dashboard status text views as pairs, a label and a status label for each item.
 */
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

    /**
     * The ConstraintLayout argument is never stored; only the ten text views are kept. Callers
     * must pass each label immediately before its matching status label.
     */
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
}
