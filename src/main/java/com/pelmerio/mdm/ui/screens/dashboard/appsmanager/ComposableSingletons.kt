/*
 * Holds composable lambdas as shared object fields, so each is created once and the same instance
 * is reused on every recomposition. One shows AppsManagerScreen; the others supply labels, icons,
 * row content and a padding-taking body for the apps manager screen.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.GenericDataState.NoDataAvailable

object ComposableSingletons {
    object FragmentAppsManagerKt {
        val lambda_1: @Composable () -> Unit = {
            AppsManagerScreen()
        }
    }

    object AppsManagerScreenKt {
        val lambda_1: @Composable () -> Unit = {
            Text("Search")
        }

        /**
         * Draws the settings drawable as a 32 by 32 dp square tinted with the accent colour, using
         * the settings string as its accessibility description.
         */
        val lambda_2: @Composable () -> Unit = {
            val painter = painterResource(R.drawable.ic_settings)
            val stringResource = stringResource(R.string.settings)
            val colorResource = colorResource(R.color.colorAccent)
            val iconSize = 32.dp
            Icon(painter, stringResource, Modifier.size(iconSize, iconSize), colorResource)
        }

        val lambda_3: @Composable () -> Unit = {
            Text(stringResource(R.string.blocked))
        }

        val lambda_4: @Composable () -> Unit = {
            Text(stringResource(R.string.allowed))
        }

        val lambda_5: @Composable () -> Unit = {
            Text(stringResource(R.string.other))
        }

        /**
         * The RowScope receiver lets this fill row-scoped slots such as Material button content,
         * and the 6 dp spacer keeps the icon off the label.
         */
        val lambda_6: @Composable RowScope.() -> Unit = {
            Icon(Icons.AutoMirrored.Filled.Send, "Send")
            Spacer(Modifier.size(6.dp))
            Text("Request")
        }

        val lambda_7: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.enable))
        }

        val lambda_8: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, "Close filter setting")
        }

        /**
         * Ignores its padding and renders AppsManagerScreenContent with three NoDataAvailable
         * states, an empty list, both flags false, an empty string and a no-op callback.
         */
        val lambda_9: @Composable (PaddingValues) -> Unit = { _ ->
            AppsManagerScreenContent(NoDataAvailable, NoDataAvailable, NoDataAvailable, emptyList(), false, "", false, {})
        }
    }
}
