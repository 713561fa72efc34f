/*
 * Binds the style section of settings: a LinearLayout root with two containers, an arrow icon, a
 * theme icon, a theme spinner and its title row. The private constructor resolves all six ids and
 * throws from Views.require on the first missing one. FragmentSettingsBinding reaches this binding
 * through bind, passing the included section's root.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import androidx.viewbinding.ViewBinding;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/layout_settings_style.xml, written as the generated one would be. */
public final class LayoutSettingsStyleBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView ivStyleArrow;
    public final ImageView ivTheme;
    public final LinearLayout lvStyle;
    public final LinearLayout lvStyleOptions;
    public final Spinner spAppThemeValues;
    /**
     * Despite its prefix this title is a RelativeLayout, matching the view type the layout
     * declares for this id.
     */
    public final RelativeLayout tvAppThemeTitle;

    private LayoutSettingsStyleBinding(LinearLayout root) {
        rootView = root;
        ivStyleArrow = Views.require(root, R.id.iv_style_arrow);
        ivTheme = Views.require(root, R.id.iv_theme);
        lvStyle = Views.require(root, R.id.lv_style);
        lvStyleOptions = Views.require(root, R.id.lv_style_options);
        spAppThemeValues = Views.require(root, R.id.sp_app_theme_values);
        tvAppThemeTitle = Views.require(root, R.id.tv_app_theme_title);
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static LayoutSettingsStyleBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static LayoutSettingsStyleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches. Attaching happens afterwards only when the flag is true, and
        // then parent must not be null.
        View root = inflater.inflate(R.layout.layout_settings_style, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Throws ClassCastException unless root is a LinearLayout.
     */
    public static LayoutSettingsStyleBinding bind(View root) { return new LayoutSettingsStyleBinding((LinearLayout) root); }
}
