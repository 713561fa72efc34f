/*
 * Gives typed access to a TextView, a ProgressBar and a Lottie animation view in the
 * fragment_common_update_details layout. bind casts the inflated root to LinearLayout, and the
 * private constructor fetches the three views by id through Views.require, so bind is the only way
 * to build an instance.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.airbnb.lottie.LottieAnimationView;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/fragment_common_update_details.xml, written as the generated one would be. */
public final class FragmentCommonUpdateDetailsBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView tvUpdateAlertNotification;
    public final ProgressBar pbDownloadStatus;
    public final LottieAnimationView statusAnimation;

    private FragmentCommonUpdateDetailsBinding(LinearLayout root) {
        rootView = root;
        tvUpdateAlertNotification = Views.require(root, R.id.tv_update_alert_notification);
        pbDownloadStatus = Views.require(root, R.id.pb_download_status);
        statusAnimation = Views.require(root, R.id.status_animation);
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    /**
     * Inflates with no parent, so layout_ attributes on the layout's root are not turned into
     * LayoutParams.
     */
    public static FragmentCommonUpdateDetailsBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentCommonUpdateDetailsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false here keeps the returned view as the layout's root; attaching happens on
        // the next line instead.
        View root = inflater.inflate(R.layout.fragment_common_update_details, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentCommonUpdateDetailsBinding bind(View root) { return new FragmentCommonUpdateDetailsBinding((LinearLayout) root); }
}
