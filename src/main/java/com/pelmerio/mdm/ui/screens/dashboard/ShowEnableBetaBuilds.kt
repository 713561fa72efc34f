/*
 * Builds a dialog where the user picks an update channel: the alpha box (behind a password) or the
 * beta box, with neither meaning stable. The stored BETA_JOIN_OPTION sets the boxes' starting
 * state, and it may hold a boolean or a channel name. Save passes the channel to the fragment's
 * setUpdateChannel and writes the name back under the same key. The dialog is cached in
 * fragment.betaDialog, so later calls reuse it with whatever box state it was left in. It is shown
 * only when the activity is not finishing and the dialog is not already on screen.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.annotation.SuppressLint
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.pelmerio.mdm.meshimer.R
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("SetTextI18n")
suspend fun showEnableBetaBuilds(
    fragment: DashboardFragmentDevInfo,
) {

    // A null or empty value leaves the alpha option unused: this code then never makes the alpha
    // box visible and never accepts alpha.
    val alphaPass = fragment.helper.getAlphaPass()

    // older installs stored a boolean under this key, newer ones the channel name
    val currentChannel: Any? =
        try {
            // If reading the key as a boolean throws, the value is read as a string instead,
            // defaulting to "stable".
            GlobalSharedPreferences.getBoolean("BETA_JOIN_OPTION", false)
        } catch (e: java.lang.Exception) {
            GlobalSharedPreferences.getString("BETA_JOIN_OPTION", "stable")
        }

    fragment.activity?.let { activity ->
        if (fragment.betaDialog == null) {
            val view = activity.layoutInflater.inflate(R.layout.dialog_with_checkbox, null)
            val dialogMessage = view.findViewById<TextView>(R.id.dialogMessage)!!
            val checkBoxAlpha = view.findViewById<CheckBox>(R.id.checkBoxAlpha)!!
            val checkBoxBeta = view.findViewById<CheckBox>(R.id.checkBoxBeta)!!

            dialogMessage.text = fragment.getString(R.string.beta_channel_update_join)
            if (!alphaPass.isNullOrEmpty()) {
                checkBoxAlpha.isVisible = true
                dialogMessage.text = fragment.getString(R.string.alphabeta_channel_update_join)
            }

            // A legacy boolean maps only onto the beta box, so true checks beta and false leaves
            // both unchecked.
            if (currentChannel is Boolean) {
                checkBoxBeta.isChecked = currentChannel
            } else {
                // This branch is reached only when the first read gave a non-boolean, so the
                // result here is the stored channel name.
                val channelName: Any? =
                    try {
                        GlobalSharedPreferences.getBoolean("BETA_JOIN_OPTION", false)
                    } catch (e: java.lang.Exception) {
                        GlobalSharedPreferences.getString("BETA_JOIN_OPTION", "stable")
                    }
                when (channelName) {
                    "alpha" -> {
                        if (!alphaPass.isNullOrEmpty()) {
                            checkBoxAlpha.isChecked = true
                        } else {
                            // A stored "alpha" with no password falls back to beta and switches
                            // the fragment's channel right away, before Save. The stored value
                            // stays "alpha" until Save runs.
                            checkBoxBeta.isChecked = true
                            fragment.setUpdateChannel("beta")
                        }
                    }

                    "beta" -> {
                        checkBoxBeta.isChecked = true
                    }

                    else -> {
                        checkBoxAlpha.isChecked = false
                        checkBoxBeta.isChecked = false
                    }
                }
            }
            // Only checking the box reacts; unchecking it, including the programmatic unchecks
            // below, does nothing.
            checkBoxAlpha.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    if (!alphaPass.isNullOrEmpty()) {
                        val passwordLayout =
                            activity.layoutInflater.inflate(R.layout.dialog_password_input, null)
                        val passwordEditText =
                            passwordLayout.findViewById<EditText>(R.id.passwordEditText)!!

                        AlertDialog.Builder(activity).apply {
                            setTitle(R.string.enter_password_prompt)
                            setView(passwordLayout)
                            setPositiveButton(R.string.ok) { _, _ ->
                                if (passwordEditText.text.toString() == alphaPass) {
                                    checkBoxAlpha.isChecked = true
                                    checkBoxBeta.isChecked = false
                                } else {
                                    checkBoxAlpha.isChecked = false
                                    Toast.makeText(
                                        activity,
                                        R.string.password_error,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                            setNegativeButton(R.string.cancel) { _, _ ->
                                checkBoxAlpha.isChecked = false
                            }
                            // The prompt can end only through OK or Cancel, and both settle the
                            // alpha box's final state.
                            setCancelable(false)
                            create().show()
                        }
                    } else {
                        // Without a password the box is not shown, but if it gets checked anyway,
                        // beta is still cleared.
                        checkBoxBeta.isChecked = false
                    }
                }
            }

            // Checking beta clears alpha, so the two boxes stay mutually exclusive once the
            // password prompt closes.
            checkBoxBeta.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    checkBoxAlpha.isChecked = false
                }
            }


            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.info)
            builder.setView(view)
            builder.setPositiveButton(R.string.save) { dialog, _ ->
                fragment.lifecycleScope.launch(Dispatchers.IO) {
                    // Alpha is checked first here and beta first in the stored value. Because at
                    // most one box is checked, both resolve to the same channel.
                    if (checkBoxAlpha.isChecked) {
                        fragment.setUpdateChannel("alpha")
                    } else if (checkBoxBeta.isChecked) {
                        fragment.setUpdateChannel("beta")
                    } else {
                        fragment.setUpdateChannel("stable")
                    }
                    // The value is always stored as a string, so later reads go through the string
                    // branch above.
                    GlobalSharedPreferences.put(
                        "BETA_JOIN_OPTION",
                        if (checkBoxBeta.isChecked) {
                            "beta"
                        } else if (checkBoxAlpha.isChecked) {
                            "alpha"
                        } else {
                            "stable"
                        }
                    )
                    GlobalSharedPreferences.apply()
                }
                // The dialog closes immediately, without waiting for the IO coroutine to finish
                // saving.
                dialog.dismiss()
            }
            builder.setCancelable(true)

            fragment.betaDialog = builder.create()
        }

        // This stops a second show() on a dialog that is already visible, and avoids showing one
        // on a finishing activity.
        if (!activity.isFinishing && (fragment.betaDialog == null || fragment.betaDialog?.isShowing?.not() == true)) {
            fragment.betaDialog?.show()
        }
    }
}
