/*
 * Shows a bottom-sheet login form whose username and password fields clear their error as soon as
 * the user types. Data and control come through observers on the login view model. Policy
 * configuration goes to a PolicyConfigHandler, which gets this fragment and a credentials holder.
 * Stored credentials fill the fields when a registration flag is set, and an EventCollector
 * collects a flow of events while the fragment is started. The PelmerioActivityViewModel reports
 * policy-work progress: its messages appear as snackbars, and once the work is finished, finished
 * WorkManager records are pruned and the sheet closes. The binding is valid only between
 * onCreateView and onDestroyView.
 */
package com.pelmerio.mdm.ui.screens.common.credentials

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.work.impl.WorkManagerImpl
import com.pelmerio.mdm.backoffice.Preferences.MessagesTheme
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentCommonFilteringLoginBinding
import com.pelmerio.mdm.ui.screens.PelmerioActivityViewModel
import com.pelmerio.mdm.ui.composeSnackBar
import com.pelmerio.mdm.ui.screens.base.BaseBottomSheetDialogFragment
import com.pelmerio.mdm.backoffice.objects.UserCredentials
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlin.jvm.internal.Ref
import com.pelmerio.mdm.PelmerioApp.Companion.applicationContext

class FragmentFilteringLogin : BaseBottomSheetDialogFragment() {

    private val pelmerioActivityViewModel by viewModels<PelmerioActivityViewModel>()
    val loginViewModel by viewModels<FragmentFilteringLoginViewModel>()
    lateinit var layoutSnack: CoordinatorLayout
    var _binding: FragmentCommonFilteringLoginBinding? = null
    /**
     * Throws when read before onCreateView or after onDestroyView, because the backing field is
     * null outside that window; LoginClickListener reads it too.
     */
    val binding get() = _binding!!

    override fun getTheme(): Int = R.style.Theme_NoWiredStrapInNavigationBar

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentCommonFilteringLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not hold the destroyed view hierarchy;
        // any later read of binding fails.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().fitsSystemWindows = false

        // Snackbars from the policy-work observer below are anchored to this coordinator inside
        // the sheet.
        layoutSnack = binding.snackLogin

        // Starts empty and is handed to PolicyConfigHandler; whoever replaces its element changes
        // what every holder of this Ref sees.
        val credentials = Ref.ObjectRef<UserCredentials>()

        binding.etUsernameFilteringLogin.apply {
            editText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(arg0: Editable?) {
                    // Clears the missing-data error that LoginClickListener sets on an empty field
                    // as soon as the user edits it.
                    error = null
                }

                override fun beforeTextChanged(arg0: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(arg0: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

        binding.etPasswordFilteringLogin.apply {
            editText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(arg0: Editable?) {
                    error = null
                }

                override fun beforeTextChanged(arg0: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(arg0: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

        loginViewModel.policyConfig.observe(
            this,
            PolicyConfigHandler(
                fragment = this, credentials = credentials
            )
        )
        loginViewModel.userCredentials.observe(this) {
            if (GlobalSharedPreferences.getBoolean("CREDENTIALS_REGISTERED",
                    false)
            ) {
                // Only the last entry of the list is used; an empty list gives null, which clears
                // both fields.
                binding.etUsernameFilteringLogin.editText?.setText(it.lastOrNull()?.username)
                binding.etPasswordFilteringLogin.editText?.setText(it.lastOrNull()?.password)
            }
        }

        // Collect view model events while the fragment is started.
        lifecycleScope.launchWhenStarted {
            // Collection is cancelled when the fragment drops below STARTED, and a fresh
            // EventCollector starts on each return to STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                loginViewModel.events.collect(EventCollector(
                    this@FragmentFilteringLogin
                ))
            }
        }

        pelmerioActivityViewModel.applyPolicyWorkMessage.observe(this){
            if(it != null) {
                // A null message shows no snackbar, but the finished check below still runs.
                it.message?.run {
                    composeSnackBar(
                        layoutSnack, this,
                        when (it.isSuccess) {
                            true -> MessagesTheme.Completed
                            false -> MessagesTheme.Alert
                            else -> MessagesTheme.Permanent
                        }
                    )
                }
            }
            if(it != null && it.isFinished){
                // pruneWork deletes the records of finished work from WorkManager before the sheet
                // is closed.
                WorkManagerImpl.getInstance(applicationContext()).pruneWork()
                try {
                    if(!this.isDetached) {
                        this.dismissAllowingStateLoss()
                    }
                } catch (e: Exception) {
                    // Any exception while dismissing is swallowed by ending this observer call.
                    return@observe
                }
            }
        }
    }
}
