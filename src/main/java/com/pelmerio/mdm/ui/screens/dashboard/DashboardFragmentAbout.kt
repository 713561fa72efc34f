/*
 * Shows an about screen whose policy text is rendered from HTML. onCreateView inflates the layout,
 * checks that its buttons, guidelines, text view and scroll view exist, and keeps the two buttons
 * and the policy text view in a binding. onViewCreated then gets the screen's view model and
 * registers an observer of its app configuration that is given this fragment. showPolicy writes
 * into the bound text view, so it must not run before onCreateView has set the binding.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardAboutBinding
import com.pelmerio.mdm.ui.viewmodel.DashboardFragmentAboutViewModel

class DashboardFragmentAbout : Fragment() {

    /**
     * Set only when every lookup in onCreateView succeeds; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentDashboardAboutBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_dashboard_about, container, false)
        // Every required child must be present; the id of the first missing one is reported.
        var id = R.id.btn_billing
        val btnBilling = view.findViewById<Button>(id)
        if (btnBilling != null) {
            id = R.id.btn_privacy
            val btnPrivacy = view.findViewById<Button>(id)
            if (btnPrivacy != null) {
                id = R.id.guideline_bottom
                if (view.findViewById<Guideline>(id) != null) {
                    id = R.id.guideline_end
                    if (view.findViewById<Guideline>(id) != null) {
                        id = R.id.guideline_start
                        if (view.findViewById<Guideline>(id) != null) {
                            id = R.id.guideline_top
                            if (view.findViewById<Guideline>(id) != null) {
                                id = R.id.tv_policy_content
                                val tvPolicyContent = view.findViewById<TextView>(id)
                                if (tvPolicyContent != null) {
                                    id = R.id.tv_policy_holder
                                    if (view.findViewById<ScrollView>(id) != null) {
                                        // The cast assumes the layout's root is a
                                        // ConstraintLayout; any other root type throws
                                        // ClassCastException here.
                                        val root = view as ConstraintLayout
                                        binding = FragmentDashboardAboutBinding(root, btnBilling, btnPrivacy, tvPolicyContent)
                                        return root
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id still holds the last id tried, so if only tv_policy_holder is absent the message
        // names tv_policy_holder rather than an earlier view.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model comes from this fragment's own store, so the same instance is returned
        // again after a configuration change.
        val viewModel = ViewModelProvider(viewModelStore, defaultViewModelProviderFactory, defaultViewModelCreationExtras)[DashboardFragmentAboutViewModel::class]
        // When appConfigLiveData is null no observer is registered; otherwise the observer is tied
        // to the view lifecycle and stops with the view.
        viewModel.appConfigLiveData?.observe(viewLifecycleOwner, AppConfigObserver(this))
    }

    fun showPolicy(text: String) {
        // On API 24 and up FROM_HTML_MODE_LEGACY gives the same spacing as the one-argument call
        // used on older levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.tvPolicyContent.text = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            binding.tvPolicyContent.text = Html.fromHtml(text)
        }
    }
}
