/*
 * Handles long clicks on the device info screen. Kind 0 runs showEnableBetaBuilds in a coroutine
 * on the fragment's lifecycle scope, and any other kind shows a short toast and asks the helper to
 * rearm Knox.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.launch

class DashboardFragmentDevInfoLongClickListener(
    private val info: DashboardFragmentDevInfo,
    private val kind: Int
) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        when (kind) {
            0 -> {
                info.lifecycleScope.launch {
                    showEnableBetaBuilds(info)
                }
                return true
            }
            else -> {
                Toast.makeText(
                    info.requireContext(),
                    R.string.rearm_knox_message, Toast.LENGTH_SHORT
                ).show()
                info.helper.rearmKnox()
            }
        }
        // Returning true consumes the long click on every path.
        return true
    }
}
