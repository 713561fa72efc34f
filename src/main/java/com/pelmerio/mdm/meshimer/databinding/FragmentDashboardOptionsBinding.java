/*
 * Gives typed access to the ComposeView in the fragment_dashboard_options layout. bind casts the
 * inflated root to CoordinatorLayout and fetches the ComposeView by id through Views.require for
 * the private constructor.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.compose.ui.platform.ComposeView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_options.xml. */
public final class FragmentDashboardOptionsBinding {
    private final CoordinatorLayout rootView;
    /**
     * Compose content is attached to this view with setContent.
     */
    public final ComposeView composeView;

    private FragmentDashboardOptionsBinding(CoordinatorLayout rootView, ComposeView composeView) {
        this.rootView = rootView;
        this.composeView = composeView;
    }

    public CoordinatorLayout getRoot() { return rootView; }

    public static FragmentDashboardOptionsBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentDashboardOptionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach stays false here, so the inflated root comes back instead of the parent and can
        // be cast in bind.
        View root = inflater.inflate(R.layout.fragment_dashboard_options, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Throws ClassCastException if the root is not a CoordinatorLayout.
     */
    public static FragmentDashboardOptionsBinding bind(View rootView) {
        return new FragmentDashboardOptionsBinding((CoordinatorLayout) rootView,
                Views.require(rootView, R.id.compose_view));
    }
}
