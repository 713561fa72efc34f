/*
 * Binds the rules setup screen, whose FrameLayout root holds a single required image view. inflate
 * and bind both end in the private constructor, which throws from Views.require when the image id
 * is missing.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.viewbinding.ViewBinding;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/fragment_setup_set_rules.xml, written as the generated one would be. */
public final class FragmentSetupSetRulesBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final ImageView ivLogoFading;

    private FragmentSetupSetRulesBinding(FrameLayout root) {
        rootView = root;
        ivLogoFading = Views.require(root, R.id.iv_logo_fading);
    }

    @Override
    public FrameLayout getRoot() { return rootView; }

    public static FragmentSetupSetRulesBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentSetupSetRulesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params during inflation. The root is attached afterwards
        // when the flag is set, so that case needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_setup_set_rules, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Throws ClassCastException if root is not a FrameLayout.
     */
    public static FragmentSetupSetRulesBinding bind(View root) { return new FragmentSetupSetRulesBinding((FrameLayout) root); }
}
