package com.pelmerio.mdm.meshimer.databinding;

import android.view.View;
import androidx.viewbinding.ViewBindings;

/** Shared lookup of the hand-written bindings: a missing view fails as a generated binding would. */
final class Views {
    private Views() {}

    static <T extends View> T require(View root, int id) {
        T view = ViewBindings.findChildViewById(root, id);
        if (view == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        return view;
    }
}
