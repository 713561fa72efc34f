/*
 * Gives typed access to the RecyclerView in the fragment_dashboard_alerts_messages layout. bind
 * casts the root to FrameLayout and fetches the list by id through Views.require; the private
 * constructor only stores the two views.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_alerts_messages.xml. */
public final class FragmentDashboardAlertsMessagesBinding {
    private final FrameLayout rootView;
    /**
     * Shows nothing until it has an adapter and a LayoutManager, set either in code or in the
     * layout.
     */
    public final RecyclerView rvAlertsMessages;

    private FragmentDashboardAlertsMessagesBinding(FrameLayout rootView, RecyclerView rvAlertsMessages) {
        this.rootView = rootView;
        this.rvAlertsMessages = rvAlertsMessages;
    }

    public FrameLayout getRoot() { return rootView; }

    public static FragmentDashboardAlertsMessagesBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentDashboardAlertsMessagesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent, when given, only supplies LayoutParams at this point; it receives the view
        // on the next line.
        View root = inflater.inflate(R.layout.fragment_dashboard_alerts_messages, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentDashboardAlertsMessagesBinding bind(View rootView) {
        return new FragmentDashboardAlertsMessagesBinding((FrameLayout) rootView,
                Views.require(rootView, R.id.rv_alerts_messages));
    }
}
