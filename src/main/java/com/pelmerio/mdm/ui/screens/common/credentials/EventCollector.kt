/*
 * Turns each emitted UIStates into an effect on the login sheet: messages and errors become
 * snackbars, with errors always in the Alert theme, loading disables the login button while in
 * progress, and any other state is ignored.
 */
package com.pelmerio.mdm.ui.screens.common.credentials

import com.pelmerio.mdm.backoffice.CertificatesHandler
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.backoffice.enums.UIStates
import com.pelmerio.mdm.ui.composeSnackBar
import kotlinx.coroutines.flow.FlowCollector

/** Shows the login view model's events on the sheet. */
internal class EventCollector(val fragment: FragmentFilteringLogin) : FlowCollector<UIStates> {
    override suspend fun emit(value: UIStates) {
        when (value) {
            is UIStates.Messaging -> composeSnackBar(fragment.layoutSnack, value.msg, value.style)
            is UIStates.Error -> composeSnackBar(fragment.layoutSnack, value.reason, Preferences.MessagesTheme.Alert)
            is UIStates.Loading -> fragment.binding.btnLogin.isEnabled = !value.inProgress
            is UIStates.CertificateObserve -> CertificatesHandler.instance.certsDownloadProgressLD.run {
                // removeObservers(fragment) drops every observer this fragment owns on the
                // progress LiveData, not only the one added here.
                if (value.observable) observe(fragment, WorkInfoMapObserver(fragment)::invoke) else removeObservers(fragment)
            }
            else -> Unit
        }
    }
}
