/*
 * Gives typed access to the RecyclerView in the fragment_dashboard_server_select layout. bind
 * casts the inflated root to LinearLayout, fetches the list by id through Views.require, and
 * passes both views to the private constructor.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_server_select.xml. */
public final class FragmentDashboardServerSelectBinding {
    private final LinearLayout rootView;
    /**
     * Needs an adapter, plus a LayoutManager from code or the layout, before it shows any rows.
     */
    public final RecyclerView rvLocationsList;

    private FragmentDashboardServerSelectBinding(LinearLayout rootView, RecyclerView rvLocationsList) {
        this.rootView = rootView;
        this.rvLocationsList = rvLocationsList;
    }

    public LinearLayout getRoot() { return rootView; }

    /**
     * Uses no parent and no attach, so the returned root is not added to any container.
     */
    public static FragmentDashboardServerSelectBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentDashboardServerSelectBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_server_select, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentDashboardServerSelectBinding bind(View rootView) {
        return new FragmentDashboardServerSelectBinding((LinearLayout) rootView,
                Views.require(rootView, R.id.rv_locations_list));
    }
}
