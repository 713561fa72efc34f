/*
 * A single WebViewClient is shared by several dashboard fragments, and fragmentType selects the
 * behaviour for each screen. For type 1, page starts are watched for certain sites, which make it
 * navigate up. When a page finishes, type 1 marks the captive view model loaded, shows the WebView
 * and runs captivePortalPageFinished. Types 0 and 2 send mailto: and tel: links to external apps
 * and keep other links in the WebView, and type 0 also swaps the progress views for the WebView.
 * Any other type falls back to the WebViewClient defaults.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.ui.screens.dashboard.captivewifi.DashboardFragmentCaptiveWifi
import com.pelmerio.mdm.ui.screens.dashboard.captivewifi.captivePortalPageFinished
import kotlinx.coroutines.launch

/**
 * fragmentType must match the fragment's class. The branches cast to DashboardFragmentHelp for 0
 * and to DashboardFragmentCaptiveWifi for 1, and a mismatch throws ClassCastException.
 */
class DashboardWebViewClient(
    private val fragment: Fragment,
    private val fragmentType: Int
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        when (fragmentType) {
            1 -> { // CaptiveWifi
                super.onPageStarted(view, url, favicon)
                LLog.D(LLog.GetLogCategory(), "[- Captive -] Started loading URL - $url")
                if (url == null || url.contains("facebook") || url.contains("google") || url.contains("bing")
                    || url.contains("yahoo") || url.contains("sex") || url.contains("youtube")
                    || url.contains("wikipedia") || url.contains("porn")
                ) {
                    LLog.D(LLog.GetLogCategory(), "[- Captive -] User navigated to a banned website!")
                    (fragment as DashboardFragmentCaptiveWifi).findNavController().navigateUp()
                }
            }
            else -> {
                super.onPageStarted(view, url, favicon)
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        when (fragmentType) {
            0 -> { // Help
                LLog.D(LLog.GetLogCategory(), "Page loaded!")
                (fragment as DashboardFragmentHelp).binding.wvGtProgress.isVisible = false
                (fragment as DashboardFragmentHelp).binding.wvGtProgressText.isVisible = false
                (fragment as DashboardFragmentHelp).binding.wvGtHelp.isVisible = true
            }
            1 -> { // CaptiveWifi
                LLog.I(LLog.GetLogCategory(), "[- Captive -] Finished loading URL - $url")
                (fragment as DashboardFragmentCaptiveWifi).viewModel.isLoaded = true

                // Each visibility update sits in its own try block. If the first one fails, for
                // example because _binding is null once the view is gone, the second update and
                // the coroutine launch still run.
                try {
                    (fragment as DashboardFragmentCaptiveWifi)._binding!!.captiveProgressBar.visibility = View.INVISIBLE
                } catch (e: Exception) {
                }

                try {
                    (fragment as DashboardFragmentCaptiveWifi)._binding!!.captiveWebView.visibility = View.VISIBLE
                } catch (e: Exception) {
                }

                // The coroutine runs in the fragment's lifecycle scope, so it is cancelled if the
                // fragment is destroyed.
                fragment.lifecycleScope.launch {
                    (fragment as DashboardFragmentCaptiveWifi).captivePortalPageFinished()
                }
            }
            else -> {
                LLog.D(LLog.GetLogCategory(), "Page loaded!")
            }
        }
    }

    /**
     * For types 0 and 2, returning true stops the WebView's own load, and URLs that are not
     * mailto: or tel: are then loaded explicitly into the same view. Other types return the
     * superclass result.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return when (fragmentType) {
            0 -> { // Help
                if (request.url.toString().startsWith("mailto:")) {
                    startExternal(Intent(Intent.ACTION_SENDTO, request.url))
                } else if (request.url.toString().startsWith("tel:")) {
                    startExternal(Intent(Intent.ACTION_DIAL, request.url))
                } else {
                    view.loadUrl(request.url.toString())
                }
                true
            }
            2 -> { // ManageAccount
                if (request.url.toString().startsWith("mailto:")) {
                    startExternal(Intent(Intent.ACTION_SENDTO, request.url))
                } else if (request.url.toString().startsWith("tel:")) {
                    startExternal(Intent(Intent.ACTION_DIAL, request.url))
                } else {
                    view.loadUrl(request.url.toString())
                }
                true
            }
            else -> {
                super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    /**
     * This overload mirrors the request version for the String callback that older Android
     * versions invoke.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return when (fragmentType) {
            0 -> { // Help
                if (url.startsWith("mailto:")) {
                    startExternal(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                } else if (url.startsWith("tel:")) {
                    startExternal(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                } else {
                    view.loadUrl(url)
                }
                true
            }
            2 -> { // ManageAccount
                if (url.startsWith("mailto:")) {
                    startExternal(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                } else if (url.startsWith("tel:")) {
                    startExternal(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                } else {
                    view.loadUrl(url)
                }
                true
            }
            else -> {
                super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    /**
     * The intent is started through the fragment. If no app can handle it, the link is logged and
     * ignored.
     */
    private fun startExternal(intent: Intent) {
        try {
            fragment.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LLog.D(LLog.GetLogCategory(), "No app found to handle link")
        }
    }
}
