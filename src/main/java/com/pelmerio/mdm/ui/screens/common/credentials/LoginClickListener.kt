/*
 * Handles the login button: it hides the keyboard, requires both fields to be non-empty, writes
 * the entered credentials into the shared holder, and asks the fragment's login view model to log
 * in.
 */
package com.pelmerio.mdm.ui.screens.common.credentials

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.pelmerio.mdm.backoffice.objects.UserCredentials
import com.pelmerio.mdm.meshimer.R
import kotlin.jvm.internal.Ref
import com.pelmerio.mdm.PelmerioApp.Companion.applicationContext

internal class LoginClickListener(
    private val login: FragmentFilteringLogin,
    private val credentials: Ref.ObjectRef<UserCredentials>,
    private val retry: Boolean
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val inputMethodManager = applicationContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(login.binding.root.windowToken,0)

        // Username is checked first, so when both fields are empty only the username shows an
        // error on this click; text made only of spaces passes.
        if(login.binding.etUsernameFilteringLogin.editText!!.text.isNullOrEmpty()) {
            login.binding.etUsernameFilteringLogin.error = login.getString(R.string.missing_data)
            return
        }
        if(login.binding.etPasswordFilteringLogin.editText!!.text.isNullOrEmpty()) {
            login.binding.etPasswordFilteringLogin.error = login.getString(R.string.missing_data)
            return
        }

        // Storing into the shared Ref lets other holders of it read the submitted values.
        credentials.element = UserCredentials(
            login.binding.etUsernameFilteringLogin.editText?.text.toString(),
            login.binding.etPasswordFilteringLogin.editText?.text.toString())

        login.loginViewModel.login(credentials.element!!, !retry)
    }
}
