/*
 * Gives typed access to two TextInputLayouts, a Button and a CoordinatorLayout in the
 * fragment_common_filtering_login layout. inflate passes the root to bind, which casts it to
 * LinearLayout. The private constructor then fetches the four views by id through Views.require,
 * in field order, and keeps them in final fields.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.textfield.TextInputLayout;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/fragment_common_filtering_login.xml, written as the generated one would be. */
public final class FragmentCommonFilteringLoginBinding implements ViewBinding {
    private final LinearLayout rootView;
    /**
     * This is a TextInputLayout, not the text field itself, so typed text is read through
     * getEditText(), which may return null.
     */
    public final TextInputLayout etUsernameFilteringLogin;
    public final TextInputLayout etPasswordFilteringLogin;
    public final Button btnLogin;
    public final CoordinatorLayout snackLogin;

    private FragmentCommonFilteringLoginBinding(LinearLayout root) {
        rootView = root;
        etUsernameFilteringLogin = Views.require(root, R.id.et_username_filtering_login);
        etPasswordFilteringLogin = Views.require(root, R.id.et_password_filtering_login);
        btnLogin = Views.require(root, R.id.btn_login);
        snackLogin = Views.require(root, R.id.snack_login);
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static FragmentCommonFilteringLoginBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    /**
     * A true attachToParent needs a non-null parent because parent.addView runs on it; the
     * one-argument inflate passes false.
     */
    public static FragmentCommonFilteringLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_common_filtering_login, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Throws ClassCastException if the root is not a LinearLayout.
     */
    public static FragmentCommonFilteringLoginBinding bind(View root) { return new FragmentCommonFilteringLoginBinding((LinearLayout) root); }
}
