package com.pelmerio.mdm.meshimer.databinding;

import android.view.View;
import androidx.viewbinding.ViewBindings;

/** Lookup shared by the hand-written bindings: a missing view fails as in generated view binding. */
final class Views {
    private Views() {}

    static <T extends View> T need(View root, int id) {
        T v = ViewBindings.findChildViewById(root, id);
        if (v == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        return v;
    }
}
