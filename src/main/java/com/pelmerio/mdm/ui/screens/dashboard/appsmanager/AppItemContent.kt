/*
 * Draws one row of the apps manager list in Compose: an optional icon, the app name and package
 * name, status badges, and a trailing control chosen by type. Type 0 shows a green button wired to
 * an AppItemLaunchAction, and type 2 shows a read-only checkbox that mirrors isSelected. Any other
 * type shows no control. The checkbox is hidden under exactly the condition on which
 * AppItemClickAction refuses a selection, so rows that cannot be selected never show a box.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmapOrNull
import com.pelmerio.mdm.meshimer.R

/**
 * All inputs are immutable constructor values that Content reads on each composition, so showing a
 * changed selection or state needs a new instance with new values.
 */
class AppItemContent(
    val entry: AppListItemEntry.AppListEntry,
    val type: Int,
    val canRequestReview: Boolean,
    val isAppDisabled: Boolean,
    val isSelected: Boolean,
    val onItemSelected: (String, Boolean) -> Unit
) {
    @Composable
    fun Content(
    ) {
        val appWithState = entry.appWithState
        val isInMetaApps = entry.isInMetaApps
        val wasRequested = appWithState.wasRequested
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top

        ) {
            // If entry.icon is null or cannot be turned into a bitmap, no image is drawn and the
            // text column starts at the row's left edge.
            entry.icon?.toBitmapOrNull()?.asImageBitmap()?.let { ib ->
                val cd = stringResource(R.string.app_icon, appWithState.app.appName ?: stringResource(R.string.no_name))
                // The painter is remembered per bitmap, so recomposition with the same bitmap
                // reuses it instead of building a new one.
                val p = remember(ib) { BitmapPainter(ib, filterQuality = FilterQuality.Low) }
                Image(
                    painter = p,
                    contentDescription = cd,
                    modifier = Modifier
                        .size(32.dp)
                        .align(Alignment.CenterVertically),
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Fit,
                    alpha = 1.0f)
            }

            // weight(1f) gives the text column all the width left after the icon and the trailing
            // control, which keeps the control at the right edge and lets long names end in an
            // ellipsis.
            Column(
                modifier = Modifier
                    .padding(start = 6.dp)
                    .weight(1f)
                    .align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            )
            {
                Text(
                    text = appWithState.app.appName?: stringResource(id = R.string.no_name),
                    color = colorResource(id = R.color.colorDashboardText),
                    fontSize = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )


                    Text(
                        text = appWithState.app.packageName,
                        color = colorResource(id = R.color.colorDashboardText),
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                // The badges are independent, so a row can show several at once, for example
                // disabled and requested together.
                if(isAppDisabled){
                    Text(
                        text = stringResource(id = R.string.app_disabled_by_policy_message),
                        color = colorResource(id = R.color.strong_red),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // The requested badge appears only when review requests are possible, the same
                // gate the click action checks before refusing a requested app.
                if(wasRequested && canRequestReview){
                    Text(
                        text = stringResource(id = R.string.requested_for_review),
                        color = colorResource(id = R.color.strong_orange),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                if(isInMetaApps){
                    Text(
                        text = stringResource(id = R.string.app_fully_allowed_by_policy_message),
                        color = colorResource(id = R.color.strong_green),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

            }
            // Types other than 0 and 2 render no trailing control.
            when (type) {
                0->{
                    // The click handler is remembered per callback and entry, so the button keeps
                    // the same handler object until either of them changes; the button has empty
                    // content and renders as a bare green shape.
                    val onClickLaunch = remember(onItemSelected,entry) {AppItemLaunchAction(onItemSelected,entry)}
                    Button(
                        onClick = onClickLaunch,
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = Color.Green
                        )
                    ) {
                    }
                }
                2->{
                    // This is the logical complement of the refusal condition in
                    // AppItemClickAction.
                    if (!canRequestReview ||
                        !(isAppDisabled || wasRequested || isInMetaApps)) {
                        // With onCheckedChange set to null, the box has no click handling of its
                        // own, and its checked state changes only through the isSelected value
                        // given to this class.
                        Checkbox(
                            checked = isSelected,
                            onCheckedChange = null,
                            modifier = Modifier
                                .sizeIn(maxWidth = 24.dp, maxHeight = 24.dp)
                                .align(Alignment.CenterVertically)
                        )
                    }
                }
            }
        }
    }
}
