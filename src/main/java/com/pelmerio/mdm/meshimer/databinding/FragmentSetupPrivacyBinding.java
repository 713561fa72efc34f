/*
 * Binds the privacy setup screen: a LinearLayout root holding a scroll view, a text view and an
 * acceptance checkbox. All three views are required. The constructor throws from Views.require if
 * any id is absent, so every public field is non-null once bind or inflate returns.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/fragment_setup_privacy.xml, written as the generated one would be. */
public final class FragmentSetupPrivacyBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ScrollView privacyscroller;
    public final TextView tvPpolicyHolder;
    public final CheckBox cbPrivacy;

    private FragmentSetupPrivacyBinding(LinearLayout root) {
        rootView = root;
        privacyscroller = Views.require(root, R.id.privacyscroller);
        tvPpolicyHolder = Views.require(root, R.id.tv_ppolicy_holder);
        cbPrivacy = Views.require(root, R.id.cb_privacy);
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static FragmentSetupPrivacyBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentSetupPrivacyBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates detached and adds to parent only on request, so a null parent works only with
        // attachToParent false.
        View root = inflater.inflate(R.layout.fragment_setup_privacy, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Throws ClassCastException unless root is a LinearLayout.
     */
    public static FragmentSetupPrivacyBinding bind(View root) { return new FragmentSetupPrivacyBinding((LinearLayout) root); }
}
