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

import androidx.appcompat.app.TwilightManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.lifecycleScope
import androidx.room.Room

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.base.BaseSettingsFragment

import goldzweigapps.com.core.preferences.GlobalSharedPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Request

import org.koin.android.ext.android.inject
import org.koin.core.time.applicationContext

import retrofit2.Retrofit

class FragmentSettings : BaseSettingsFragment() {

    private val helper: Helper by inject()

    private var _binding: TwilightManager? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the views when the view hierarchy is destroyed. From here until the next
        // onCreateView, any access to binding throws NullPointerException.
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment attaches the returned view to the container
        // itself.
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // Looks up every required view and reports the first missing ID
        var id = R.id.guideline_bottom
        // Guidelines and the title or icon views are looked up but not kept. They are only checked
        // for existence, so a layout without them still fails here.
        run root@{
            Room.findChildViewById<Guideline>(view, id) ?: return@root
            id = R.id.guideline_end
            Room.findChildViewById<Guideline>(view, id) ?: return@root
            id = R.id.guideline_start
            Room.findChildViewById<Guideline>(view, id) ?: return@root
            id = R.id.guideline_top
            Room.findChildViewById<Guideline>(view, id) ?: return@root

            id = R.id.layout_config
            val configView = Room.findChildViewById<View>(view, id) ?: return@root
            var configId = R.id.iv_config_arrow
            // Child views use their own ID variable and are resolved inside configView. A missing
            // child throws straight away, naming that child's ID, and does not fall through to the
            // root-level message.
            val config = run config@{
                val configArrow = Room.findChildViewById<ImageView>(configView, configId) ?: return@config null
                configId = R.id.iv_language
                Room.findChildViewById<ImageView>(configView, configId) ?: return@config null
                configId = R.id.iv_server
                Room.findChildViewById<ImageFilterView>(configView, configId) ?: return@config null
                configId = R.id.iv_update
                Room.findChildViewById<AppCompatImageView>(configView, configId) ?: return@config null
                configId = R.id.lv_config
                val configHeader = Room.findChildViewById<LinearLayout>(configView, configId) ?: return@config null
                configId = R.id.lv_config_options
                val configOptions = Room.findChildViewById<LinearLayout>(configView, configId) ?: return@config null
                configId = R.id.sp_app_language_values
                val languageSpinner = Room.findChildViewById<Spinner>(configView, configId) ?: return@config null
                configId = R.id.sp_server_location
                Room.findChildViewById<Spinner>(configView, configId) ?: return@config null
                configId = R.id.sp_update_channel
                val channelSpinner = Room.findChildViewById<Spinner>(configView, configId) ?: return@config null
                configId = R.id.tv_app_language_title
                Room.findChildViewById<RelativeLayout>(configView, configId) ?: return@config null
                configId = R.id.tv_app_update_title
                Room.findChildViewById<RelativeLayout>(configView, configId) ?: return@config null
                configId = R.id.tv_server_location_title
                Room.findChildViewById<RelativeLayout>(configView, configId) ?: return@config null
                Retrofit(configArrow, configHeader, configOptions, languageSpinner, channelSpinner, 19)
            } ?: throw NullPointerException(
                "Missing required view with ID: " + configView.resources.getResourceName(configId)
            )

            id = R.id.layout_style
            val styleView = Room.findChildViewById<View>(view, id) ?: return@root
            var styleId = R.id.iv_style_arrow
            val style = run style@{
                val styleArrow = Room.findChildViewById<ImageView>(styleView, styleId) ?: return@style null
                styleId = R.id.iv_theme
                Room.findChildViewById<ImageView>(styleView, styleId) ?: return@style null
                styleId = R.id.lv_style
                val styleHeader = Room.findChildViewById<LinearLayout>(styleView, styleId) ?: return@style null
                styleId = R.id.lv_style_options
                val styleOptions = Room.findChildViewById<LinearLayout>(styleView, styleId) ?: return@style null
                styleId = R.id.sp_app_theme_values
                val themeSpinner = Room.findChildViewById<Spinner>(styleView, styleId) ?: return@style null
                styleId = R.id.tv_app_theme_title
                Room.findChildViewById<RelativeLayout>(styleView, styleId) ?: return@style null
                Retrofit.Builder(styleArrow, styleHeader, styleOptions, themeSpinner)
            } ?: throw NullPointerException(
                "Missing required view with ID: " + styleView.resources.getResourceName(styleId)
            )

            id = R.id.layout_sync
            val syncView = Room.findChildViewById<View>(view, id) ?: return@root
            var syncId = R.id.btn_sync_config
            val sync = run sync@{
                val configButton = Room.findChildViewById<Button>(syncView, syncId) ?: return@sync null
                syncId = R.id.btn_sync_knox
                val knoxButton = Room.findChildViewById<Button>(syncView, syncId) ?: return@sync null
                syncId = R.id.btn_sync_policy
                val policyButton = Room.findChildViewById<Button>(syncView, syncId) ?: return@sync null
                syncId = R.id.iv_sync_arrow
                val syncArrow = Room.findChildViewById<ImageView>(syncView, syncId) ?: return@sync null
                syncId = R.id.lv_sync
                val syncHeader = Room.findChildViewById<LinearLayout>(syncView, syncId) ?: return@sync null
                syncId = R.id.lv_sync_options
                val syncOptions = Room.findChildViewById<LinearLayout>(syncView, syncId) ?: return@sync null
                Request(configButton, knoxButton, policyButton, syncArrow, syncHeader, syncOptions, 12)
            } ?: throw NullPointerException(
                "Missing required view with ID: " + syncView.resources.getResourceName(syncId)
            )

            // This cast assumes fragment_settings has a ScrollView at its root. Any other root
            // type throws ClassCastException here.
            val scrollView = view as ScrollView
            // _binding is assigned only after every required view was found. If any lookup fails,
            // it stays null and binding throws.
            _binding = TwilightManager(scrollView, config, style, sync)
            return scrollView
        }
        // This is reached only when a root-level lookup returned to the root block. By then id
        // holds the ID that was missing.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        PelmerioApp.instance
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
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        viewModel.appDetails.observe(viewLifecycleOwner) { details ->

        }

        ((binding.mTwilightState as Request).tags as LinearLayout).setOnClickListener {
            val syncOptions = (binding.mTwilightState as Request).lazyCacheControl as LinearLayout
            syncOptions.visibility = if (syncOptions.visibility == View.VISIBLE) {
                ((binding.mTwilightState as Request).body as ImageView).rotation = 90f
                View.GONE
            } else {
                ((binding.mTwilightState as Request).body as ImageView).rotation = 180f
                View.VISIBLE
            }
        }
        ((binding.mTwilightState as Request).method as Button).setOnClickListener {
            helper.rearmKnox()
        }
        ((binding.mTwilightState as Request).headers as Button).setOnClickListener {
            // applyPolicy runs on the IO dispatcher, off the main thread. lifecycleScope cancels
            // the job when the fragment's lifecycle is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                helper.applyPolicy(0)
            }
        }
        ((binding.mTwilightState as Request).url as Button).setOnClickListener {
            viewModel.retrieveMDMClientConfiguration()
        }
        ((binding.mLocationManager as Retrofit.Builder).baseUrl as LinearLayout).setOnClickListener {
            val styleOptions = (binding.mLocationManager as Retrofit.Builder).converterFactories as LinearLayout
            styleOptions.visibility = if (styleOptions.visibility == View.VISIBLE) {
                ((binding.mLocationManager as Retrofit.Builder).callFactory as ImageView).rotation = 90f
                View.GONE
            } else {
                ((binding.mLocationManager as Retrofit.Builder).callFactory as ImageView).rotation = 180f
                View.VISIBLE
            }
        }

        val themeSpinner = (binding.mLocationManager as Retrofit.Builder).callAdapterFactories as Spinner
        themeSpinner.adapter = themeAdapter
        // The stored theme is an index into theme_array, with 0 when nothing has been saved.
        // Reordering that array changes which theme a stored value selects. animate = false
        // applies the selection without animation.
        themeSpinner.setSelection(GlobalSharedPreferences.getInt("APP_THEME", 0), false)
        themeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view1: View?, i: Int, l: Long) {
                // The index is stored and applied before updateTheme runs, so the saved value is
                // already set when the theme update starts.
                GlobalSharedPreferences.put("APP_THEME", i)
                GlobalSharedPreferences.apply()
                viewModel.updateTheme()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        // Build type selection
        ((binding.mContext as Retrofit).callFactory as LinearLayout).setOnClickListener {
            val configOptions = (binding.mContext as Retrofit).baseUrl as LinearLayout
            configOptions.visibility = if (configOptions.visibility == View.VISIBLE) {
                ((binding.mContext as Retrofit).serviceMethodCache as ImageView).rotation = 90f
                View.GONE
            } else {
                ((binding.mContext as Retrofit).serviceMethodCache as ImageView).rotation = 180f
                View.VISIBLE
            }
        }

        val channelSpinner = (binding.mContext as Retrofit).callAdapterFactories as Spinner
        channelSpinner.adapter = channelsAdapter
        channelSpinner.isEnabled = true
        channelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view1: View?, i: Int, l: Long) {
                // Positions follow channels_array: 0 means "stable" and 1 means "beta". Any other
                // position is ignored, so new entries in the array need a matching branch here.
                when (i) {
                    0 -> viewModel.updateBuildType("stable")

                    1 -> viewModel.updateBuildType("beta")
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }


        // Language selection
        val languageSpinner = (binding.mContext as Retrofit).converterFactories as Spinner
        languageSpinner.adapter = languageAdapter
        // Picking a language currently has no effect here. The spinner only lists language_array.
        languageSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view1: View?, i: Int, l: Long) {}
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        })
    }


}
