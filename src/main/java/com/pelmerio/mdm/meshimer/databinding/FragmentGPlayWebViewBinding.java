/*
 * Gives typed access to the one WebView in the fragment_g_play_web_view layout. bind casts the
 * inflated root to FrameLayout, fetches the WebView by id through Views.require, and hands both
 * views to the private constructor.
 */
package com.pelmerio.mdm.meshimer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import com.pelmerio.mdm.meshimer.R;

/** Hand-written view binding of res/layout/fragment_g_play_web_view.xml. */
public final class FragmentGPlayWebViewBinding {
    private final FrameLayout rootView;
    /**
     * Keeps the WebView defaults, with JavaScript off, until the caller changes its settings.
     */
    public final WebView webview;

    private FragmentGPlayWebViewBinding(FrameLayout rootView, WebView webview) {
        this.rootView = rootView;
        this.webview = webview;
    }

    public FrameLayout getRoot() { return rootView; }

    /**
     * With no parent and no attach, the root is returned unattached and its layout_ attributes are
     * not applied.
     */
    public static FragmentGPlayWebViewBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }

    public static FragmentGPlayWebViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_g_play_web_view, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentGPlayWebViewBinding bind(View rootView) {
        return new FragmentGPlayWebViewBinding((FrameLayout) rootView,
                Views.require(rootView, R.id.webview));
    }
}
