/*
 * Binds the configuration section of settings: a LinearLayout root with two LinearLayout
 * containers, three spinners with their title rows, and four icons. The private constructor
 * resolves all twelve ids through Views.require, so a missing one throws before the binding
 * exists. FragmentSettingsBinding builds this binding through bind, passing the included section's
 * root. The section can also be inflated on its own through either inflate overload.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.viewbinding.ViewBinding;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/layout_settings_config.xml, written as the generated one would be. */
public final class LayoutSettingsConfigBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView ivConfigArrow;
    public final ImageView ivLanguage;
    /**
     * ivServer is typed as ImageFilterView, so the view with this id must be one, or the
     * assignment throws ClassCastException.
     */
    public final ImageFilterView ivServer;
    public final AppCompatImageView ivUpdate;
    public final LinearLayout lvConfig;
    public final LinearLayout lvConfigOptions;
    public final Spinner spAppLanguageValues;
    public final Spinner spServerLocation;
    public final Spinner spUpdateChannel;
    /**
     * The three tv fields are RelativeLayout rows, not text views. The field type follows the
     * layout, not the prefix.
     */
    public final RelativeLayout tvAppLanguageTitle;
    public final RelativeLayout tvAppUpdateTitle;
    public final RelativeLayout tvServerLocationTitle;

    private LayoutSettingsConfigBinding(LinearLayout root) {
        rootView = root;
        ivConfigArrow = Views.require(root, R.id.iv_config_arrow);
        ivLanguage = Views.require(root, R.id.iv_language);
        ivServer = Views.require(root, R.id.iv_server);
        ivUpdate = Views.require(root, R.id.iv_update);
        lvConfig = Views.require(root, R.id.lv_config);
        lvConfigOptions = Views.require(root, R.id.lv_config_options);
        spAppLanguageValues = Views.require(root, R.id.sp_app_language_values);
        spServerLocation = Views.require(root, R.id.sp_server_location);
        spUpdateChannel = Views.require(root, R.id.sp_update_channel);
        tvAppLanguageTitle = Views.require(root, R.id.tv_app_language_title);
        tvAppUpdateTitle = Views.require(root, R.id.tv_app_update_title);
        tvServerLocationTitle = Views.require(root, R.id.tv_server_location_title);
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static LayoutSettingsConfigBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static LayoutSettingsConfigBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The root is inflated detached and added to parent only when asked, which then needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.layout_settings_config, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Casts to LinearLayout. Any other root, including the view handed in by
     * FragmentSettingsBinding, throws ClassCastException.
     */
    public static LayoutSettingsConfigBinding bind(View root) { return new LayoutSettingsConfigBinding((LinearLayout) root); }
}
