/*
 * Holds composables for the apps manager screen: a 40dp header row showing a string resource in
 * bold, a notice column with an alert icon, a centered user icon and a message, and a restart
 * callback Compose uses to re-run AppsManagerScreen when its scope is invalidated.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmerio.mdm.meshimer.R

// Bold section title shown above a group of apps.
class AppItemHeaderLambda(val textId: Int) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(text = stringResource(textId), fontWeight = FontWeight.Bold)
        }
    }
}

// Re-invokes AppsManagerScreen when its scope is recomposed.
class AppsManagerScreenRestartLambda(val changed: Int) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, force: Int) {
        // ORing 1 sets the lowest changed bit, which the Compose runtime treats as a forced
        // recomposition, so AppsManagerScreen re-runs its body instead of skipping on unchanged
        // parameters.
        AppsManagerScreen(composer = composer, changed = updateChangedFlags(changed or 1))
    }
}

// Notice with an alert icon, a centered user icon and a message.
class NoticeContentLambda(val textId: Int) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The alert icon has no content description, so accessibility services skip it; its
            // 5dp padding inside a 40dp box leaves a 30dp visible glyph.
            Icon(
                painter = painterResource(R.drawable.ic_noticealert),
                contentDescription = null,
                modifier = Modifier.size(40.dp).padding(5.dp),
                tint = colorResource(R.color.colorNoticeAttention)
            )
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // drawBehind paints a white circle filling the 24dp icon bounds before the tinted
                // glyph is drawn, giving the user icon a white disc background.
                Icon(
                    painter = painterResource(R.drawable.ic_user_icon),
                    contentDescription = "User icon",
                    modifier = Modifier.size(24.dp).drawBehind { drawCircle(color = Color.White) },
                    tint = colorResource(R.color.colorAccent)
                )
            }
            // The font size converts a dimension resource's numeric value straight to sp, so a
            // resource of 12 yields 12.sp; this explicit size takes precedence over the size in
            // body1.
            Text(
                text = stringResource(textId),
                modifier = Modifier.padding(start = 10.dp, top = 20.dp, end = 10.dp, bottom = 10.dp),
                fontSize = dimensionResource(R.dimen._12ssp).value.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.body1
            )
        }
    }
}
