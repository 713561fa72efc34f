/*
 * Shows the support website for this app's package in an embedded WebView and keeps ordinary links
 * inside it. On each resume the fragment hides the dashboard info banner over RxBus, sets up the
 * WebView, installs a client and loads the page, so coming back to the fragment loads the page
 * again. The client sends mailto: links to an email app and tel: links to the dialer through
 * startExternal. When a page finishes, it swaps the progress views for the WebView.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.RxBus
import com.pelmerio.mdm.backoffice.RxEvent
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardHelpBinding
import org.koin.android.ext.android.inject

class DashboardFragmentHelp : Fragment() {
    private val helper: Helper by inject()
    lateinit var binding: FragmentDashboardHelpBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDashboardHelpBinding.inflate(layoutInflater)
        return binding.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onResume() {
        super.onResume()
        RxBus.publish(RxEvent.HideInfoBannerOnDashboard())

        binding.wvGtHelp.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY

        with(binding.wvGtHelp.settings) {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        // A transparent background lets the fragment's own background show behind the page,
        // instead of the WebView's default fill.
        binding.wvGtHelp.setBackgroundColor(
            ContextCompat.getColor(
                PelmerioApp.instance.applicationContext,
                android.R.color.transparent
            )
        )

        binding.wvGtHelp.webViewClient = object : WebViewClient() {
            // Every branch returns true, so the WebView never loads a URL on its own. Plain links
            // are loaded again explicitly in the same view, which keeps them in the app instead of
            // opening a browser.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (request.url.toString().startsWith("mailto:")) {
                    startExternal(Intent(Intent.ACTION_SENDTO, request.url))
                } else if (request.url.toString().startsWith("tel:")) {
                    startExternal(Intent(Intent.ACTION_DIAL, request.url))
                } else {
                    view.loadUrl(request.url.toString())
                }
                return true
            }

            // This overload does the same routing for the String callback that older Android
            // versions call instead of the request one.
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                if (url.startsWith("mailto:")) {
                    startExternal(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                } else if (url.startsWith("tel:")) {
                    startExternal(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                } else {
                    webView.loadUrl(url)
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                LLog.D(LLog.GetLogCategory(), "Page loaded!")
                binding.wvGtProgress.visibility = View.GONE
                binding.wvGtProgressText.visibility = View.GONE
                binding.wvGtHelp.visibility = View.VISIBLE
            }
        }

        val packageName = PelmerioApp.instance.applicationContext.packageName
        // A null supportWebsite is passed on as an empty string, so loadUrl never receives null.
        binding.wvGtHelp.loadUrl(helper.getSupportInfo(packageName).supportWebsite.orEmpty())
    }

    /**
     * A mailto: or tel: link on a device with no matching app is logged and dropped, instead of
     * ending in an uncaught exception.
     */
    private fun startExternal(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LLog.D(LLog.GetLogCategory(), "No app to handle link: ${e.message}")
        }
    }
}
