/*
 * Gives typed access to three buttons and two LinearLayouts in the fragment_dashboard_my_account
 * layout. bind casts the inflated root to LinearLayout and fetches the five children by id through
 * Views.require, passing them in the order the private constructor declares.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_my_account.xml. */
public final class FragmentDashboardMyAccountBinding {
    private final LinearLayout rootView;
    public final Button btnCredentials;
    public final LinearLayout layoutFilteringManageAccount;
    public final Button btnManageAccount;
    public final LinearLayout layoutFilteringManagePolicy;
    public final Button btnPolicyUpdate;

    /**
     * Argument order matters here. Buttons and LinearLayouts alternate, and swapping two arguments
     * of the same type would still compile while binding the wrong views.
     */
    private FragmentDashboardMyAccountBinding(LinearLayout rootView, Button btnCredentials, LinearLayout layoutFilteringManageAccount, Button btnManageAccount, LinearLayout layoutFilteringManagePolicy, Button btnPolicyUpdate) {
        this.rootView = rootView;
        this.btnCredentials = btnCredentials;
        this.layoutFilteringManageAccount = layoutFilteringManageAccount;
        this.btnManageAccount = btnManageAccount;
        this.layoutFilteringManagePolicy = layoutFilteringManagePolicy;
        this.btnPolicyUpdate = btnPolicyUpdate;
    }

    /**
     * Returns the stored root typed as LinearLayout; this class implements no ViewBinding
     * interface.
     */
    public LinearLayout getRoot() { return rootView; }

    public static FragmentDashboardMyAccountBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    /**
     * A true attachToParent with a null parent fails at parent.addView; the one-argument inflate
     * avoids this by passing false.
     */
    public static FragmentDashboardMyAccountBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_my_account, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentDashboardMyAccountBinding bind(View rootView) {
        return new FragmentDashboardMyAccountBinding((LinearLayout) rootView,
                Views.require(rootView, R.id.btn_credentials),
                Views.require(rootView, R.id.layout_filtering_manage_account),
                Views.require(rootView, R.id.btn_manage_account),
                Views.require(rootView, R.id.layout_filtering_manage_policy),
                Views.require(rootView, R.id.btn_policy_update));
    }
}
