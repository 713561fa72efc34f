package com.pelmerio.mdm.ui.screens.dashboard

import androidx.lifecycle.Observer
import com.pelmerio.mdm.db.entities.AppConfigFromRemote

/** About's observer of the app config: shows the privacy policy, the buttons switch policies. */
class AppConfigObserver(private val about: DashboardFragmentAbout) : Observer<AppConfigFromRemote?> {
    override fun onChanged(value: AppConfigFromRemote?) {
        val privacy = value?.privacy_policy ?: ""
        about.showPolicy(privacy)
        about.binding.btnPrivacy.setOnClickListener(DashboardFragmentAboutClickListener(about, privacy, 0))
        about.binding.btnBilling.setOnClickListener(DashboardFragmentAboutClickListener(about, value?.billing_policy ?: "", 1))
    }
}
