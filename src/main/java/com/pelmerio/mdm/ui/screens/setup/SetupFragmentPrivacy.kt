package com.pelmerio.mdm.ui.screens.setup

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentSetupPrivacyBinding
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment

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
        val lNav = findNavController()
        // The policy text is looked up by the emitted value; if itemsMap is null or has no entry,
        // the previous text stays on screen.
        setupViewModel.settingsLD?.observe(viewLifecycleOwner, Observer{
            val language = it.language
            // The language config is applied before the policy is rendered.
            PelmerioApp.updateConfig(language,requireContext())
            itemsMap?.get(it)?.let { it1 -> showPolicy(it1) }
        })
        // Checking hides the scroller; unchecking never shows it again.
        binding.cbPrivacy.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) binding.privacyscroller.visibility = View.GONE
        }
        setupViewModel.configLD?.observe(viewLifecycleOwner, Observer{

            itemsMap?.get(it)?.let { it1 -> showPolicy(it1) }
        })

    }
}
