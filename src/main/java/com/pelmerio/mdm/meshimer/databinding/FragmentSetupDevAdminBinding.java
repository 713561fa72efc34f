/*
 * Binds the device-admin setup screen. Its ConstraintLayout holds a large and a small permission
 * card, each with its own alert icon, user circle, user icon and permission text, plus a checkbox,
 * two buttons, a title and four guidelines. Every id, for both cards, must be present, because the
 * private constructor resolves each one through Views.require and throws on the first missing one.
 * The inflate overloads and bind all end in that constructor, so the fields are final and set
 * once.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import com.pelmerio.mdm.meshimer.R;

/** View binding for res/layout/fragment_setup_dev_admin.xml, written as the generated one would be. */
public final class FragmentSetupDevAdminBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final Button btnBack;
    public final Button btnNext;
    public final CardView cardDevAdminLarge;
    public final CardView cardDevAdminSmall;
    public final AppCompatCheckBox cbDevadmin;
    public final Guideline guidelineBottom;
    public final Guideline guidelineEnd;
    public final Guideline guidelineStart;
    public final Guideline guidelineTop;
    public final AppCompatImageView ivIconAlert;
    public final AppCompatImageView ivIconAlertSmall;
    public final ImageView ivUsercircle;
    public final ImageView ivUsercircleSmall;
    public final ImageView ivUsericon;
    public final ImageView ivUsericonSmall;
    public final TextView tvDevadmTitle;
    public final AppCompatTextView tvDevadminpermission;
    public final AppCompatTextView tvDevadminpermissionSmall;

    /**
     * The large and small views are resolved independently, and both sets of fields are non-null
     * once construction returns; which card shows is left to callers.
     */
    private FragmentSetupDevAdminBinding(ConstraintLayout root) {
        rootView = root;
        btnBack = Views.require(root, R.id.btn_back);
        btnNext = Views.require(root, R.id.btn_next);
        cardDevAdminLarge = Views.require(root, R.id.card_dev_admin_large);
        cardDevAdminSmall = Views.require(root, R.id.card_dev_admin_small);
        cbDevadmin = Views.require(root, R.id.cb_devadmin);
        guidelineBottom = Views.require(root, R.id.guideline_bottom);
        guidelineEnd = Views.require(root, R.id.guideline_end);
        guidelineStart = Views.require(root, R.id.guideline_start);
        guidelineTop = Views.require(root, R.id.guideline_top);
        ivIconAlert = Views.require(root, R.id.iv_icon_alert);
        ivIconAlertSmall = Views.require(root, R.id.iv_icon_alert_small);
        ivUsercircle = Views.require(root, R.id.iv_usercircle);
        ivUsercircleSmall = Views.require(root, R.id.iv_usercircle_small);
        ivUsericon = Views.require(root, R.id.iv_usericon);
        ivUsericonSmall = Views.require(root, R.id.iv_usericon_small);
        tvDevadmTitle = Views.require(root, R.id.tv_devadm_title);
        tvDevadminpermission = Views.require(root, R.id.tv_devadminpermission);
        tvDevadminpermissionSmall = Views.require(root, R.id.tv_devadminpermission_small);
    }

    @Override
    public ConstraintLayout getRoot() { return rootView; }

    /**
     * Same as inflate(inflater, null, false): the root gets no parent layout params, and the
     * caller attaches it.
     */
    public static FragmentSetupDevAdminBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentSetupDevAdminBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches. The root is added afterwards only when the flag is true, which
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_setup_dev_admin, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * bind accepts any view, including one inflated elsewhere, but casts it to ConstraintLayout
     * and throws ClassCastException for any other root type.
     */
    public static FragmentSetupDevAdminBinding bind(View root) { return new FragmentSetupDevAdminBinding((ConstraintLayout) root); }
}
