package com.pelmerio.mdm.ui.screens.dashboard

import android.view.View

class DashboardFragmentAboutClickListener(private val about: DashboardFragmentAbout, private val text: String, val discriminator: Int) : View.OnClickListener {
    /**
     * Whatever the discriminator, the text passed to the constructor decides what is shown.
     */
    override fun onClick(v: View?) {
        // 0 shows the privacy text, any other value the billing text.
        when (discriminator) {
            0 -> {
                about.showPolicy(text)
            }
            else -> {
                about.showPolicy(text)
            }
        }
    }
}
