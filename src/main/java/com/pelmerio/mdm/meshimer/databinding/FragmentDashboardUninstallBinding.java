/*
 * Gives typed access to an EditText, a Button, a LinearLayout and a ProgressBar in the
 * fragment_dashboard_uninstall layout. bind casts the root to LinearLayout and fetches the four
 * views by id through Views.require, in the order the private constructor takes them.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_uninstall.xml. */
public final class FragmentDashboardUninstallBinding {
    private final LinearLayout rootView;
    /**
     * getText() returns an Editable, so getting a String needs toString().
     */
    public final EditText etUninstallCode;
    public final Button btnDashUninstall;
    public final LinearLayout llProgressUninstall;
    public final ProgressBar pbUninstall;

    private FragmentDashboardUninstallBinding(LinearLayout rootView, EditText etUninstallCode, Button btnDashUninstall, LinearLayout llProgressUninstall, ProgressBar pbUninstall) {
        this.rootView = rootView;
        this.etUninstallCode = etUninstallCode;
        this.btnDashUninstall = btnDashUninstall;
        this.llProgressUninstall = llProgressUninstall;
        this.pbUninstall = pbUninstall;
    }

    /**
     * Returns the root narrowed to LinearLayout.
     */
    public LinearLayout getRoot() { return rootView; }

    public static FragmentDashboardUninstallBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    /**
     * Requires a non-null parent when attachToParent is true, because parent.addView is called on
     * it.
     */
    public static FragmentDashboardUninstallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_uninstall, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * A root of any type other than LinearLayout throws ClassCastException at this cast.
     */
    public static FragmentDashboardUninstallBinding bind(View rootView) {
        return new FragmentDashboardUninstallBinding((LinearLayout) rootView,
                Views.require(rootView, R.id.et_uninstall_code),
                Views.require(rootView, R.id.btn_dash_uninstall),
                Views.require(rootView, R.id.ll_progress_uninstall),
                Views.require(rootView, R.id.pb_uninstall));
    }
}
