/*
 * Gives typed access to a button, a TextInputLayout and a TextInputEditText in the
 * fragment_dashboard_debug_screen layout. bind casts the root to FrameLayout and fetches the three
 * views by id through Views.require. The public constructor also accepts views built elsewhere.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_dashboard_debug_screen.xml. */
public final class FragmentDashboardDebugScreenBinding {
    private final FrameLayout rootView;
    public final Button disableContentButton;
    public final TextInputLayout disableContentCodeField;
    /**
     * Held separately from the TextInputLayout above, so the typed text can be read here directly
     * instead of through getEditText().
     */
    public final TextInputEditText disableContentCodeFieldValue;

    public FragmentDashboardDebugScreenBinding(FrameLayout rootView, Button disableContentButton, TextInputLayout disableContentCodeField, TextInputEditText disableContentCodeFieldValue) {
        this.rootView = rootView;
        this.disableContentButton = disableContentButton;
        this.disableContentCodeField = disableContentCodeField;
        this.disableContentCodeFieldValue = disableContentCodeFieldValue;
    }

    /**
     * Returns the root narrowed to FrameLayout; this class has no ViewBinding interface to
     * override.
     */
    public FrameLayout getRoot() { return rootView; }

    public static FragmentDashboardDebugScreenBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    /**
     * If attachToParent is true, parent must not be null, or parent.addView throws
     * NullPointerException.
     */
    public static FragmentDashboardDebugScreenBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dashboard_debug_screen, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentDashboardDebugScreenBinding bind(View rootView) {
        return new FragmentDashboardDebugScreenBinding((FrameLayout) rootView,
                Views.require(rootView, R.id.disable_content_button),
                Views.require(rootView, R.id.disable_content_code_field),
                Views.require(rootView, R.id.disable_content_code_field_value));
    }
}
