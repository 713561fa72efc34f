/*
 * A closed set of screen states: authentication outcome, certificate flag, default, error, loading
 * and a themed message, so a `when` over them can cover every case.
 */
package com.pelmerio.mdm.backoffice.enums

import com.pelmerio.mdm.backoffice.Preferences

sealed class UIStates {

    data class AuthenticationResult(
        val isAuthenticated: Boolean = false,
        val message: String? = null,
        val type: Preferences.MessagesTheme? = null
    ):UIStates()

    data class CertificateObserve(val observable: Boolean) : UIStates()

    object Default:UIStates()

    /**
     * The step is -1 when no step is given.
     */
    data class Error(val reason:String, val step: Int = -1): UIStates()

    data class Loading(val inProgress: Boolean):UIStates()

    data class Messaging(val msg:String, val style: Preferences.MessagesTheme):UIStates()
}
