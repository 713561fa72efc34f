/*
 * Binds the API setup screen, whose root is a ConstraintLayout, to typed fields: two buttons, a
 * card, an agreement checkbox, four guidelines, three images and two text views. The private
 * constructor resolves every field once through Views.require, so a layout lacking any of these
 * ids fails when bound rather than when a field is first used. Both inflate overloads go through
 * bind, and bind goes through the constructor.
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

/** View binding for res/layout/fragment_setup_api_lg.xml, written as the generated one would be. */
public final class FragmentSetupApiLgBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final Button btnBack;
    public final Button btnNext;
    public final CardView cardView2;
    public final AppCompatCheckBox cbAgreement;
    public final Guideline guidelineBottom;
    public final Guideline guidelineEnd;
    public final Guideline guidelineStart;
    public final Guideline guidelineTop;
    public final AppCompatImageView ivIconAlert;
    public final ImageView ivUsercircle;
    public final ImageView ivUsericon;
    public final AppCompatTextView tvDevadminpermission;
    public final TextView tvGoogApiTitle;

    /**
     * Lookups run in field order, and the first missing id stops construction with a
     * NullPointerException that names it.
     */
    private FragmentSetupApiLgBinding(ConstraintLayout root) {
        rootView = root;
        btnBack = Views.require(root, R.id.btn_back);
        btnNext = Views.require(root, R.id.btn_next);
        cardView2 = Views.require(root, R.id.cardView2);
        cbAgreement = Views.require(root, R.id.cb_agreement);
        guidelineBottom = Views.require(root, R.id.guideline_bottom);
        guidelineEnd = Views.require(root, R.id.guideline_end);
        guidelineStart = Views.require(root, R.id.guideline_start);
        guidelineTop = Views.require(root, R.id.guideline_top);
        ivIconAlert = Views.require(root, R.id.iv_icon_alert);
        ivUsercircle = Views.require(root, R.id.iv_usercircle);
        ivUsericon = Views.require(root, R.id.iv_usericon);
        tvDevadminpermission = Views.require(root, R.id.tv_devadminpermission);
        tvGoogApiTitle = Views.require(root, R.id.tv_goog_api_title);
    }

    @Override
    public ConstraintLayout getRoot() { return rootView; }

    /**
     * Passes a null parent and false, so the root is inflated without parent layout params and is
     * left detached.
     */
    public static FragmentSetupApiLgBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentSetupApiLgBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation always passes false here, so parent only supplies layout params. Attaching is
        // then done explicitly, and doing it with a null parent throws.
        View root = inflater.inflate(R.layout.fragment_setup_api_lg, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * The cast throws ClassCastException when root is not a ConstraintLayout, for example a view
     * from another layout.
     */
    public static FragmentSetupApiLgBinding bind(View root) { return new FragmentSetupApiLgBinding((ConstraintLayout) root); }
}
