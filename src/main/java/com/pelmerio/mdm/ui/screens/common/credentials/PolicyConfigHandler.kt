package com.pelmerio.mdm.ui.screens.common.credentials

import androidx.lifecycle.Observer
import com.pelmerio.mdm.backoffice.objects.UserCredentials
import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlin.jvm.internal.Ref

/** Arms the login button once the stored policy is known: where it forbids changing the credentials, a login only checks them. */
internal class PolicyConfigHandler(val fragment: FragmentFilteringLogin, val credentials: Ref.ObjectRef<UserCredentials>) : Observer<PolicyConfig?> {
    override fun onChanged(value: PolicyConfig?) =
        fragment.binding.btnLogin.setOnClickListener(LoginClickListener(fragment, credentials, value?.allow_change_credentials != false))
}
