/*
 * Builds a password-style code field and an OK button in code; OK passes the code and the sheet's
 * tag to the view model's testUserCode, and the answer arrives through isUserCodeValid. A valid
 * code regenerates the view model's data, closes this sheet and opens the server or build
 * controller under the same tag; an invalid one flags the field and keeps the sheet open.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.base.BaseBottomSheetDialogFragment
import com.pelmerio.mdm.ui.screens.dashboard.buildtype.FragmentBuildController
import com.pelmerio.mdm.ui.screens.dashboard.server.FragmentServerController
import kotlinx.coroutines.launch

/** Code sheet before the server change (tag TAG_UPDATE_SERVER) or the build-type change (TAG_CHANGE_TYPE). */
class BottomSheetHolder : BaseBottomSheetDialogFragment() {
    private val viewModel: BottomSheetHolderViewModel by viewModels()
    private lateinit var codeField: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        codeField = EditText(context).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val confirm = Button(context).apply { setText(android.R.string.ok) }
        confirm.setOnClickListener {
            lifecycleScope.launch { viewModel.testUserCode(codeField.text.toString(), tag ?: "") }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(android.R.color.white)
            setPadding(48, 48, 48, 48)
            addView(codeField); addView(confirm)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view lifecycle, so the observer ends with the sheet's view.
        viewModel.isUserCodeValid.observe(viewLifecycleOwner) { valid ->
            if (valid) {
                viewModel.regenData()
                // The manager and tag are captured before dismiss(), so the follow-up sheet does
                // not depend on this fragment after it is dismissed.
                val manager = parentFragmentManager
                val codeType = tag
                dismiss()
                // Any tag other than TAG_UPDATE_SERVER, including null, opens the build
                // controller.
                if (codeType == "TAG_UPDATE_SERVER") FragmentServerController().show(manager, codeType)
                else FragmentBuildController().show(manager, codeType)
            } else {
                codeField.error = getString(R.string.code_wrong)
            }
        }
    }
}
