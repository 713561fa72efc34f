/*
 * Gives typed access to two buttons and a TextView in the fragment_dashboard_about layout. bind
 * casts the inflated root to ConstraintLayout, fetches each child by id through Views.require, and
 * passes all four views to the constructor.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_about.xml. */
public final class FragmentDashboardAboutBinding {
    private final ConstraintLayout rootView;
    public final Button btnBilling;
    public final Button btnPrivacy;
    public final TextView tvPolicyContent;

    /**
     * This constructor is public, so a binding can also be built from views the caller already
     * holds, without any id lookup.
     */
    public FragmentDashboardAboutBinding(ConstraintLayout rootView, Button btnBilling, Button btnPrivacy, TextView tvPolicyContent) {
        this.rootView = rootView;
        this.btnBilling = btnBilling;
        this.btnPrivacy = btnPrivacy;
        this.tvPolicyContent = tvPolicyContent;
    }

    /**
     * Returns the root as a ConstraintLayout; the class does not implement ViewBinding, so this is
     * not an override.
     */
    public ConstraintLayout getRoot() { return rootView; }

    public static FragmentDashboardAboutBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentDashboardAboutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_about, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Java evaluates the arguments left to right, so the cast runs before the three lookups.
     */
    public static FragmentDashboardAboutBinding bind(View rootView) {
        return new FragmentDashboardAboutBinding((ConstraintLayout) rootView,
                Views.require(rootView, R.id.btn_billing),
                Views.require(rootView, R.id.btn_privacy),
                Views.require(rootView, R.id.tv_policy_content));
    }
}
