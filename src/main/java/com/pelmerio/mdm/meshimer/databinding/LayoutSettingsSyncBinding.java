/*
 * Binds the sync section of settings: a LinearLayout root with three sync buttons, an arrow icon
 * and two containers. The private constructor resolves all six ids through Views.require and
 * throws on the first missing one, so every field is set once bind or inflate returns.
 * FragmentSettingsBinding creates this binding by calling bind on the included section's root.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/layout_settings_sync.xml, written as the generated one would be. */
public final class LayoutSettingsSyncBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Button btnSyncConfig;
    public final Button btnSyncKnox;
    public final Button btnSyncPolicy;
    public final ImageView ivSyncArrow;
    public final LinearLayout lvSync;
    public final LinearLayout lvSyncOptions;

    private LayoutSettingsSyncBinding(LinearLayout root) {
        rootView = root;
        btnSyncConfig = Views.require(root, R.id.btn_sync_config);
        btnSyncKnox = Views.require(root, R.id.btn_sync_knox);
        btnSyncPolicy = Views.require(root, R.id.btn_sync_policy);
        ivSyncArrow = Views.require(root, R.id.iv_sync_arrow);
        lvSync = Views.require(root, R.id.lv_sync);
        lvSyncOptions = Views.require(root, R.id.lv_sync_options);
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    /**
     * Passes a null parent, so the root has no parent layout params and stays detached.
     */
    public static LayoutSettingsSyncBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static LayoutSettingsSyncBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here. addView follows when the flag is true, which
        // then needs a non-null parent.
        View root = inflater.inflate(R.layout.layout_settings_sync, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Throws ClassCastException unless root is a LinearLayout.
     */
    public static LayoutSettingsSyncBinding bind(View root) { return new LayoutSettingsSyncBinding((LinearLayout) root); }
}
