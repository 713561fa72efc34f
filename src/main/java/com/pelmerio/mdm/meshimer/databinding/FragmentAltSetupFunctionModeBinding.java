/*
 * Gives typed access to the one ComposeView in the fragment_alt_setup_function_mode layout.
 * inflate builds the tree and hands its root to bind, which casts it to FrameLayout. The private
 * constructor then looks up the ComposeView by id through Views.require and keeps both views.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/fragment_alt_setup_function_mode.xml, written as the generated one would be. */
public final class FragmentAltSetupFunctionModeBinding implements ViewBinding {
    private final FrameLayout rootView;
    /**
     * Hosts Compose UI; its content is supplied with setContent.
     */
    public final ComposeView composeView;

    private FragmentAltSetupFunctionModeBinding(FrameLayout root) {
        rootView = root;
        composeView = Views.require(root, R.id.compose_view);
    }

    @Override
    public FrameLayout getRoot() { return rootView; }

    public static FragmentAltSetupFunctionModeBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentAltSetupFunctionModeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false returns the layout's own root rather than the parent,
        // which bind needs; the parent still supplies the LayoutParams.
        View root = inflater.inflate(R.layout.fragment_alt_setup_function_mode, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentAltSetupFunctionModeBinding bind(View root) { return new FragmentAltSetupFunctionModeBinding((FrameLayout) root); }
}
