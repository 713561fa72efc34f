/*
 * Shows a bottom-sheet dialog for debug mode in which the user enters a code, passes it to the
 * view model and reflects the outcome on the code field. onCreateView inflates the layout, checks
 * that each expected child exists and builds the binding from four of them. onViewCreated then
 * wires the click listeners and observes the view model's LiveData. onResume asks the view model
 * to recompute the field's visibility. The binding is valid only between onCreateView and
 * onDestroyView.
 */
package com.pelmerio.mdm.ui.screens.dashboard.debug

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewbinding.ViewBindings
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardDebugScreenBinding
import com.pelmerio.mdm.ui.screens.base.BaseBottomSheetDialogFragment

class FragmentDebug : BaseBottomSheetDialogFragment() {

    override fun getTheme() = R.style.Theme_NoWiredStrapInNavigationBar

    private val debugViewModel: FragmentDebugViewModel by viewModels()

    private var _binding: FragmentDashboardDebugScreenBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView, so use it only while the view
     * exists.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_dashboard_debug_screen, container, false)

        // Looks up a required child view, failing with its resource name when it is missing
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Views whose lookup result is discarded are checked only so that a layout missing them
        // fails here with its resource name.
        requireChild<AppCompatTextView>(R.id.debug_mode_notification)
        val button = requireChild<Button>(R.id.disable_content_button)
        val codeField = requireChild<TextInputLayout>(R.id.disable_content_code_field)
        val codeFieldValue = requireChild<TextInputEditText>(R.id.disable_content_code_field_value)
        requireChild<Guideline>(R.id.guideline_bottom)
        requireChild<Guideline>(R.id.guideline_end)
        requireChild<Guideline>(R.id.guideline_start)
        requireChild<Guideline>(R.id.guideline_top)
        requireChild<ImageView>(R.id.iv_debug_ico)
        // The cast assumes the layout root is a FrameLayout; any other root throws
        // ClassCastException.
        val root = view as FrameLayout
        requireChild<AppCompatTextView>(R.id.tv_title_update_info_screen)

        _binding = FragmentDashboardDebugScreenBinding(root, button, codeField, codeFieldValue)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed view's widgets, since the fragment can
        // outlive its view.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the field's visibility follows any change made while the sheet
        // was hidden.
        debugViewModel.handleCodeTFieldVisibility()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().fitsSystemWindows = false

        lifecycleScope.launchWhenStarted {
            // Values of runtimeAppStatus are collected and discarded only while the view is at
            // least STARTED. Collection starts again each time the view returns to that state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                debugViewModel.runtimeAppStatus.collect { }
            }
        }

        binding.disableContentCodeFieldValue.setOnClickListener {
            // Tapping the field clears an earlier wrong-code error.
            binding.disableContentCodeField.error = null
        }

        binding.disableContentButton.setOnClickListener {
            val inputMethodManager = PelmerioApp.applicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden through the root's window token before the typed text is
            // submitted.
            inputMethodManager.hideSoftInputFromWindow(binding.root.windowToken, 0)
            debugViewModel.handleDebug(binding.disableContentCodeFieldValue.text.toString())
        }

        debugViewModel.isUserCodeValid.observe(viewLifecycleOwner) {
            // False shows the code_wrong message under the field, and true removes it.
            binding.disableContentCodeField.error = if(it) null else getString(R.string.code_wrong)
        }

        debugViewModel.debugTextFieldVisibility.observe(viewLifecycleOwner) {
            // The text is cleared on each visibility change, so an old code never shows when the
            // field reappears.
            binding.disableContentCodeFieldValue.setText(null)
            binding.disableContentCodeField.visibility = if(it) View.VISIBLE else View.GONE
        }
    }
}
