package com.pelmerio.mdm.ui.screens.setup

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentSetupPrivacyBinding
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment
import java.util.Locale

class SetupFragmentPrivacy : BaseSetupFragment(){


    private lateinit var binding: FragmentSetupPrivacyBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_setup_privacy, container, false)
        binding = FragmentSetupPrivacyBinding.bind(view)
        return view
    }


    private fun showPolicy(translation: String) {
        // FROM_HTML_MODE_COMPACT exists only from API 24, so older devices fall back to the
        // single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.tvPpolicyHolder.text = Html.fromHtml(translation, Html.FROM_HTML_MODE_COMPACT)
        } else {
            binding.tvPpolicyHolder.text = Html.fromHtml(translation)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The policy text is the back office's privacy_policy of the app config; with none stored,
        // the previous text stays on screen.
        setupViewModel.settingsLD?.observe(viewLifecycleOwner, Observer{
            val language = Locale.getDefault().toLanguageTag()
            // The language config is applied before the policy is rendered.
            PelmerioApp.updateConfig(language,requireContext())
            setupViewModel.configLD.value?.privacy_policy?.let { policy -> showPolicy(policy) }
        })
        // Checking hides the scroller, records the acceptance and goes on to device admin.
        binding.cbPrivacy.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.privacyscroller.visibility = View.GONE
                setupViewModel.updateSetupSettings(1, true)
                navController.navigateTo(Onboarding.DevAdmin)
            }
        }
        setupViewModel.configLD?.observe(viewLifecycleOwner, Observer{

            it?.privacy_policy?.let { policy -> showPolicy(policy) }
        })

    }
}
