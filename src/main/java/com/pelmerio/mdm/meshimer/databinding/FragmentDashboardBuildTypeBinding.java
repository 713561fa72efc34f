/*
 * Gives typed access to the Spinner in the fragment_dashboard_build_type layout. bind casts the
 * inflated root to LinearLayout, fetches the spinner by id through Views.require, and hands both
 * views to the private constructor.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_build_type.xml. */
public final class FragmentDashboardBuildTypeBinding {
    private final LinearLayout rootView;
    /**
     * Entries come from an adapter set by the caller or from the layout's entries attribute.
     */
    public final Spinner spUpdateChannel;

    private FragmentDashboardBuildTypeBinding(LinearLayout rootView, Spinner spUpdateChannel) {
        this.rootView = rootView;
        this.spUpdateChannel = spUpdateChannel;
    }

    public LinearLayout getRoot() { return rootView; }

    public static FragmentDashboardBuildTypeBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentDashboardBuildTypeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_build_type, parent, false);
        if (attachToParent) parent.addView(root);
        // bind receives the layout's own root whether or not it was attached, because inflation
        // used attach set to false.
        return bind(root);
    }

    public static FragmentDashboardBuildTypeBinding bind(View rootView) {
        return new FragmentDashboardBuildTypeBinding((LinearLayout) rootView,
                Views.require(rootView, R.id.sp_update_channel));
    }
}
