/*
 * Wraps the settings screen's scroll-view root and resolves its four guidelines and three included
 * sections once, in the private constructor, so callers reach views through final fields. Both
 * inflate overloads and bind end in that constructor. Each section's root is looked up by its
 * include id and passed to that section binding's own bind, which resolves the nested views in
 * turn. A missing id at either level throws from Views.require before this binding exists.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/fragment_settings.xml, written as the generated one would be. */
public final class FragmentSettingsBinding implements ViewBinding {
    private final ScrollView rootView;
    public final Guideline guidelineBottom;
    public final Guideline guidelineEnd;
    public final Guideline guidelineStart;
    public final Guideline guidelineTop;
    public final LayoutSettingsConfigBinding layoutConfig;
    public final LayoutSettingsStyleBinding layoutStyle;
    public final LayoutSettingsSyncBinding layoutSync;

    private FragmentSettingsBinding(ScrollView root) {
        rootView = root;
        guidelineBottom = Views.require(root, R.id.guideline_bottom);
        guidelineEnd = Views.require(root, R.id.guideline_end);
        guidelineStart = Views.require(root, R.id.guideline_start);
        guidelineTop = Views.require(root, R.id.guideline_top);
        // The view with id layout_config becomes the section's root, so it must be the
        // LinearLayout that LayoutSettingsConfigBinding casts it to.
        layoutConfig = LayoutSettingsConfigBinding.bind(Views.require(root, R.id.layout_config));
        layoutStyle = LayoutSettingsStyleBinding.bind(Views.require(root, R.id.layout_style));
        layoutSync = LayoutSettingsSyncBinding.bind(Views.require(root, R.id.layout_sync));
    }

    @Override
    public ScrollView getRoot() { return rootView; }

    public static FragmentSettingsBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_settings, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Throws ClassCastException unless root is a ScrollView.
     */
    public static FragmentSettingsBinding bind(View root) { return new FragmentSettingsBinding((ScrollView) root); }
}
