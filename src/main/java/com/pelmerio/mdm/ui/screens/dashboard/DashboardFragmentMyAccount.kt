/*
 * Builds the My Account dashboard screen, whose buttons go to the login or account-management
 * destinations or ask the app to refresh its policy. Two sections appear only when their
 * conditions hold. The policy request is a broadcast that sendCustomBroadCast limits to this app's
 * package.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelmerio.mdm.backoffice.Account
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardMyAccountBinding
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.ui.screens.base.BaseDashboardFragment
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import org.koin.android.ext.android.inject

class DashboardFragmentMyAccount : BaseDashboardFragment() {
    private val helper: Helper by inject()
    var binding: FragmentDashboardMyAccountBinding? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dashboard_my_account, container, false)
        binding = FragmentDashboardMyAccountBinding.bind(view)

        binding?.btnCredentials?.setOnClickListener {
            navController.navigateTo(Account.Login)
        }

        // The section is only ever shown here, never hidden, so when isGentech() is false it keeps
        // the visibility the layout gives it.
        if (helper.isGentech()) {
            binding?.layoutFilteringManageAccount?.visibility = View.VISIBLE
        }
        binding?.btnManageAccount?.setOnClickListener {
            navController.navigateTo(Account.Manage)
        }

        // A missing CREDENTIALS_REGISTERED flag reads as false and hides the policy section. The
        // flag is checked once, each time the view is created.
        binding?.layoutFilteringManagePolicy?.visibility = if (GlobalSharedPreferences.getBoolean("CREDENTIALS_REGISTERED", false)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding?.btnPolicyUpdate?.setOnClickListener {
            sendCustomBroadCast(it.context, BACKOFFICE_ACTION_BROADCAST_UPDATE_GT)
        }

        // binding was assigned from bind(view) just above, so it is not null here.
        return binding!!.root
    }
}

/** Asks the app for a policy update (an app-internal broadcast, received by ReceiverUpdatePolicy). */
const val BACKOFFICE_ACTION_BROADCAST_UPDATE_GT = "com.pelmerio.mdm.BACKOFFICE_ACTION_BROADCAST_UPDATE_GT"

/**
 * setPackage restricts delivery to receivers inside this app's own package, so other apps never
 * get the broadcast.
 */
fun sendCustomBroadCast(context: Context, action: String) = context.sendBroadcast(Intent(action).setPackage(context.packageName))
