/*
 * Error screens on a shared base: ErrorSheet inflates one layout, fills in the message and button
 * text from resource ids chosen by each subclass, and sends button taps to onAction. Subclasses
 * supply only the two texts and what the button does.
 */
package com.pelmerio.mdm.ui.screens.error

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.pelmerio.mdm.ui.screens.base.BaseErrorFragment

/** An error sheet: its message and one action button. */
abstract class ErrorSheet(private val messageRes: Int, private val actionRes: Int) : BaseErrorFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_error, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back presses and outside taps cannot dismiss the sheet, so the button is the only way
        // out.
        isCancelable = false
        // The !! assumes fragment_error contains both views; a missing id fails here at creation.
        view.findViewById<TextView>(R.id.tv_error_message)!!.setText(messageRes)
        view.findViewById<Button>(R.id.btn_error_action)!!.apply { setText(actionRes); setOnClickListener { onAction() } }
    }

    abstract fun onAction()
}

/** mdm://init/network: Retry starts the app's flow once connected. */
class ErrorFragmentNetwork : ErrorSheet(R.string.error_no_network, R.string.tv_retry) {
    override fun onAction() {
        // While offline, the tap does nothing and the sheet stays; once connected, the sheet is
        // popped before the flow restarts.
        if (!viewModel.isNetworkAvailable()) return
        navController.popBackStack()
        (requireActivity() as PelmerioActivity).startFlow()
    }
}

/** mdm://init/nosupport: nothing to do on this device but close the app. */
class ErrorFragmentNotSupported : ErrorSheet(R.string.error_not_supported, R.string.tv_close) {
    /**
     * Finishes the whole activity, not just the sheet.
     */
    override fun onAction() = requireActivity().finish()
}
