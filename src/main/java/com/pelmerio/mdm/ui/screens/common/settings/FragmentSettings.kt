/*
 * Builds the settings screen, made of three collapsible sections: configuration, style and sync.
 * onCreateView inflates the layout and checks that every required view in each included section
 * exists before it creates the bindings. It throws with the name of the first missing ID.
 * onViewCreated fills the spinners from string-array resources, makes each section header toggle
 * its options and arrow, and sends the sync buttons to the injected helper or the view model. The
 * theme position is kept in GlobalSharedPreferences, and the update channel is mapped to a build
 * type. Binding access is valid only between onCreateView and onDestroyView.
 */
package com.pelmerio.mdm.ui.screens.common.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.base.BaseSettingsFragment

import goldzweigapps.com.core.preferences.GlobalSharedPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import com.pelmerio.mdm.PelmerioApp.Companion.applicationContext
import com.pelmerio.mdm.meshimer.databinding.FragmentSettingsBinding
import com.pelmerio.mdm.meshimer.databinding.LayoutSettingsConfigBinding
import com.pelmerio.mdm.meshimer.databinding.LayoutSettingsStyleBinding
import com.pelmerio.mdm.meshimer.databinding.LayoutSettingsSyncBinding
import com.pelmerio.mdm.ui.screens.dashboard.buildtype.buildType

class FragmentSettings : BaseSettingsFragment() {

    /**
     * Resolved lazily through Koin on first use, which is the Knox or policy button click.
     */
    private val helper: Helper by inject()

    /**
     * Nullable backing field behind binding. It is set only after every view lookup in
     * onCreateView succeeds, and cleared in onDestroyView.
     */
    private var _binding: FragmentSettingsBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view hierarchy reference so the fragment does not keep a destroyed view while
        // it remains alive, for example on the back stack.
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // Looks up every required view and reports the first missing ID
        var id = R.id.guideline_bottom
        // Each failed top-level lookup leaves this labelled block with id still holding the ID
        // that failed. For example, if guideline_end is missing, id equals R.id.guideline_end and
        // the throw after the block names it.
        run root@{
            ViewBindings.findChildViewById<Guideline>(view, id) ?: return@root
            id = R.id.guideline_end
            ViewBindings.findChildViewById<Guideline>(view, id) ?: return@root
            id = R.id.guideline_start
            ViewBindings.findChildViewById<Guideline>(view, id) ?: return@root
            id = R.id.guideline_top
            ViewBindings.findChildViewById<Guideline>(view, id) ?: return@root

            id = R.id.layout_config
            // Nested sections are checked in their own block with their own ID variable. A missing
            // child therefore throws right there, naming the child ID such as iv_language, rather
            // than falling through to the outer throw.
            val configView = ViewBindings.findChildViewById<View>(view, id) ?: return@root
            var configId = R.id.iv_config_arrow
            val config = run config@{
                // Only whether each lookup returns null matters here. Any null returns null from
                // the block, and the elvis below then throws with configId.
                val configArrow = ViewBindings.findChildViewById<ImageView>(configView, configId) ?: return@config null
                configId = R.id.iv_language
                ViewBindings.findChildViewById<ImageView>(configView, configId) ?: return@config null
                configId = R.id.iv_server
                ViewBindings.findChildViewById<ImageFilterView>(configView, configId) ?: return@config null
                configId = R.id.iv_update
                ViewBindings.findChildViewById<AppCompatImageView>(configView, configId) ?: return@config null
                configId = R.id.lv_config
                val configHeader = ViewBindings.findChildViewById<LinearLayout>(configView, configId) ?: return@config null
                configId = R.id.lv_config_options
                val configOptions = ViewBindings.findChildViewById<LinearLayout>(configView, configId) ?: return@config null
                configId = R.id.sp_app_language_values
                val languageSpinner = ViewBindings.findChildViewById<Spinner>(configView, configId) ?: return@config null
                configId = R.id.sp_server_location
                ViewBindings.findChildViewById<Spinner>(configView, configId) ?: return@config null
                configId = R.id.sp_update_channel
                val channelSpinner = ViewBindings.findChildViewById<Spinner>(configView, configId) ?: return@config null
                configId = R.id.tv_app_language_title
                ViewBindings.findChildViewById<RelativeLayout>(configView, configId) ?: return@config null
                configId = R.id.tv_app_update_title
                ViewBindings.findChildViewById<RelativeLayout>(configView, configId) ?: return@config null
                configId = R.id.tv_server_location_title
                ViewBindings.findChildViewById<RelativeLayout>(configView, configId) ?: return@config null
                // bind re-finds the same children itself. Reaching it means all of them exist, so
                // the block only yields null through an early return@config.
                LayoutSettingsConfigBinding.bind(configView)
            } ?: throw NullPointerException(
                "Missing required view with ID: " + configView.resources.getResourceName(configId)
            )

            id = R.id.layout_style
            // The style section follows the same pattern, with styleId tracking the child
            // currently being checked.
            val styleView = ViewBindings.findChildViewById<View>(view, id) ?: return@root
            var styleId = R.id.iv_style_arrow
            val style = run style@{
                val styleArrow = ViewBindings.findChildViewById<ImageView>(styleView, styleId) ?: return@style null
                styleId = R.id.iv_theme
                ViewBindings.findChildViewById<ImageView>(styleView, styleId) ?: return@style null
                styleId = R.id.lv_style
                val styleHeader = ViewBindings.findChildViewById<LinearLayout>(styleView, styleId) ?: return@style null
                styleId = R.id.lv_style_options
                val styleOptions = ViewBindings.findChildViewById<LinearLayout>(styleView, styleId) ?: return@style null
                styleId = R.id.sp_app_theme_values
                val themeSpinner = ViewBindings.findChildViewById<Spinner>(styleView, styleId) ?: return@style null
                styleId = R.id.tv_app_theme_title
                ViewBindings.findChildViewById<RelativeLayout>(styleView, styleId) ?: return@style null
                LayoutSettingsStyleBinding.bind(styleView)
            } ?: throw NullPointerException(
                "Missing required view with ID: " + styleView.resources.getResourceName(styleId)
            )

            id = R.id.layout_sync
            // The sync section is checked the same way, and syncId names its first missing child.
            val syncView = ViewBindings.findChildViewById<View>(view, id) ?: return@root
            var syncId = R.id.btn_sync_config
            val sync = run sync@{
                val configButton = ViewBindings.findChildViewById<Button>(syncView, syncId) ?: return@sync null
                syncId = R.id.btn_sync_knox
                val knoxButton = ViewBindings.findChildViewById<Button>(syncView, syncId) ?: return@sync null
                syncId = R.id.btn_sync_policy
                val policyButton = ViewBindings.findChildViewById<Button>(syncView, syncId) ?: return@sync null
                syncId = R.id.iv_sync_arrow
                val syncArrow = ViewBindings.findChildViewById<ImageView>(syncView, syncId) ?: return@sync null
                syncId = R.id.lv_sync
                val syncHeader = ViewBindings.findChildViewById<LinearLayout>(syncView, syncId) ?: return@sync null
                syncId = R.id.lv_sync_options
                val syncOptions = ViewBindings.findChildViewById<LinearLayout>(syncView, syncId) ?: return@sync null
                LayoutSettingsSyncBinding.bind(syncView)
            } ?: throw NullPointerException(
                "Missing required view with ID: " + syncView.resources.getResourceName(syncId)
            )

            // The cast requires the root of fragment_settings to be a ScrollView; any other root
            // throws ClassCastException.
            val scrollView = view as ScrollView
            _binding = FragmentSettingsBinding.bind(scrollView)
            // Because run is inline, this returns from onCreateView itself, so the throw below
            // runs only when a top-level lookup failed.
            return scrollView
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        PelmerioApp.instance
        // Each adapter uses lv_spinner_item for the closed spinner and the platform dropdown item
        // for the open list. The entries come from the named string arrays.
        val themeAdapter = ArrayAdapter.createFromResource(
            applicationContext(), R.array.theme_array, R.layout.lv_spinner_item
        )
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val languageAdapter = ArrayAdapter.createFromResource(
            applicationContext(), R.array.language_array, R.layout.lv_spinner_item
        )
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val channelsAdapter = ArrayAdapter.createFromResource(
            applicationContext(), R.array.channels_array, R.layout.lv_spinner_item
        )
        channelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val serverAdapter = ArrayAdapter.createFromResource(
            applicationContext(), R.array.servers_array, R.layout.lv_spinner_item
        )
        serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The other three adapters are attached further down, next to their listeners.
        binding.layoutConfig.spServerLocation.adapter = serverAdapter

        // Observing with viewLifecycleOwner stops updates after onDestroyView, when binding would
        // throw. Passing false to setSelection skips the selection animation.
        viewModel.appDetails.observe(viewLifecycleOwner) { details ->
            // The channel spinner shows the stored build type.
            details?.let { binding.layoutConfig.spUpdateChannel.setSelection(it.buildType.spinnerPosition, false) }
        }

        // Clicking the header toggles the options list. The arrow is rotated 90 degrees when
        // collapsed and 180 when expanded, so it matches the new visibility.
        binding.layoutSync.lvSync.setOnClickListener {
            val syncOptions = binding.layoutSync.lvSyncOptions
            syncOptions.visibility = if (syncOptions.visibility == View.VISIBLE) {
                binding.layoutSync.ivSyncArrow.rotation = 90f
                View.GONE
            } else {
                binding.layoutSync.ivSyncArrow.rotation = 180f
                View.VISIBLE
            }
        }
        binding.layoutSync.btnSyncKnox.setOnClickListener {
            // Runs on the main thread from the click, unlike the policy action below.
            helper.rearmKnox()
        }
        binding.layoutSync.btnSyncPolicy.setOnClickListener {
            // Uses the fragment's lifecycleScope, not the view's, so the launched job is cancelled
            // only when the fragment is destroyed. The IO dispatcher keeps the work off the main
            // thread.
            lifecycleScope.launch(Dispatchers.IO) {
                helper.applyPolicy(0)
            }
        }
        binding.layoutSync.btnSyncConfig.setOnClickListener {
            // The view model fetches the client configuration; this fragment does not observe a
            // result from it here.
            viewModel.retrieveMDMClientConfiguration()
        }
        // Same collapse and expand logic as the sync header, applied to the style section.
        binding.layoutStyle.lvStyle.setOnClickListener {
            val styleOptions = binding.layoutStyle.lvStyleOptions
            styleOptions.visibility = if (styleOptions.visibility == View.VISIBLE) {
                binding.layoutStyle.ivStyleArrow.rotation = 90f
                View.GONE
            } else {
                binding.layoutStyle.ivStyleArrow.rotation = 180f
                View.VISIBLE
            }
        }

        val themeSpinner = binding.layoutStyle.spAppThemeValues
        themeSpinner.adapter = themeAdapter
        // Restores the saved theme position, defaulting to 0 when nothing is stored. The listener
        // is attached afterwards, but a spinner still reports its initial selection once laid out,
        // so the stored position may be written back once.
        themeSpinner.setSelection(GlobalSharedPreferences.getInt("APP_THEME", 0), false)
        themeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view1: View?, position: Int, id: Long) {
                // The position index itself is persisted, so reordering theme_array changes which
                // theme a stored value means.
                GlobalSharedPreferences.put("APP_THEME", position)
                GlobalSharedPreferences.apply()
                // Triggered after the preference is written, so the view model reads the new
                // position.
                viewModel.updateTheme()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        // Build type selection
        binding.layoutConfig.lvConfig.setOnClickListener {
            // Same toggle logic for the configuration section and its arrow.
            val configOptions = binding.layoutConfig.lvConfigOptions
            configOptions.visibility = if (configOptions.visibility == View.VISIBLE) {
                binding.layoutConfig.ivConfigArrow.rotation = 90f
                View.GONE
            } else {
                binding.layoutConfig.ivConfigArrow.rotation = 180f
                View.VISIBLE
            }
        }

        val channelSpinner = binding.layoutConfig.spUpdateChannel
        channelSpinner.adapter = channelsAdapter
        channelSpinner.isEnabled = true
        channelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view1: View?, position: Int, id: Long) {
                // A selection made before the stored build type is shown (the first layout's
                // position 0) stores nothing.
                if (viewModel.appDetails.value == null) return
                // Only positions 0 and 1 are mapped; picking item 1 calls updateBuildType("beta").
                // Any further entries in channels_array store nothing.
                when (position) {
                    0 -> viewModel.updateBuildType("stable")

                    1 -> viewModel.updateBuildType("beta")
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }


        // Language selection
        val languageSpinner = binding.layoutConfig.spAppLanguageValues
        // The language spinner gets its entries here, but no stored selection is restored for it.
        languageSpinner.adapter = languageAdapter
        languageSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view1: View?, position: Int, id: Long) {}
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        })
    }


}
