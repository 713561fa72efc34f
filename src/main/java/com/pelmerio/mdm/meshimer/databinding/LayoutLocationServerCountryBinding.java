/*
 * Binds one country row of the location server list: a LinearLayout root with a flag image and two
 * text views, all required. The only inflate overload takes a parent, so rows get that parent's
 * layout params. bind wraps a row view that is already inflated.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/layout_location_server_country.xml, written as the generated one would be. */
public final class LayoutLocationServerCountryBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView ivCountryFlag;
    public final TextView tvCountryName;
    public final TextView tvCountryRecommended;

    private LayoutLocationServerCountryBinding(LinearLayout root) {
        rootView = root;
        ivCountryFlag = Views.require(root, R.id.iv_country_flag);
        tvCountryName = Views.require(root, R.id.tv_country_name);
        tvCountryRecommended = Views.require(root, R.id.tv_country_recommended);
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static LayoutLocationServerCountryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the row detached during inflation. With the flag set, addView then
        // appends the row at the end of parent.
        View root = inflater.inflate(R.layout.layout_location_server_country, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Throws ClassCastException unless root is a LinearLayout.
     */
    public static LayoutLocationServerCountryBinding bind(View root) { return new LayoutLocationServerCountryBinding((LinearLayout) root); }
}
