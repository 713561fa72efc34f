package com.pelmerio.mdm.ui.screens.dashboard

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.meshimer.R
import org.koin.android.ext.android.inject

/**
 * My account's Manage account: the provider's web page (its support info's site), links handled by
 * DashboardWebViewClient's ManageAccount type (mailto: and tel: to other apps, the rest in place).
 */
class DashboardFragmentManageAccount : Fragment() {
    private val helper: Helper by inject()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        (inflater.inflate(R.layout.fragment_dashboard_manage_account, container, false) as WebView).apply {
            settings.javaScriptEnabled = true
            webViewClient = DashboardWebViewClient(this@DashboardFragmentManageAccount, 2)
            loadUrl(helper.getSupportInfo(requireContext().packageName).supportWebsite.orEmpty())
        }
}
