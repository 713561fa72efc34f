/*
 * Shows a snackbar on the options fragment's root view. The given theme sets its length and text
 * color, and the background color is fixed. It reads options.binding, so it may run only after the
 * fragment has inflated its view.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import androidx.core.content.ContextCompat
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.composeSnackBar

class DashboardOptionsSnackbarLambda(
    private val options: DashboardOptions
) : (String, Preferences.MessagesTheme) -> Unit {

    override fun invoke(msg: String, theme: Preferences.MessagesTheme) {
        composeSnackBar(
            options.binding.root,
            msg,
            theme.length,
            ContextCompat.getColor(
                PelmerioApp.instance.applicationContext,
                R.color.colorBottomNavBarBackground
            ),
            ContextCompat.getColor(PelmerioApp.instance.applicationContext, theme.textColor)
        )
    }
}
