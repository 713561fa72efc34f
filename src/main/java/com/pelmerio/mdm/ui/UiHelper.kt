/*
 * Holds shared UI helpers: a composable that runs a suspend action on a chosen lifecycle event, a
 * pill-shaped accent button, and two functions that show a recolored Material Snackbar in a
 * CoordinatorLayout. The lifecycle helper ties observer registration to the composition through
 * DisposableEffect, so the observer lives only while the composable does. Both snackbar functions
 * return without showing anything when the layout is null; one takes raw color ints, the other
 * reads its duration and text color from a MessagesTheme.
 */
package com.pelmerio.mdm.ui

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.ViewGroup
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Performs an action when a Lifecycle.Event occurs.
 *
 * @param event the lifecycle event that triggers [action].
 * @param observeKey additional key that restarts the observation when it changes.
 * @param action the action to run when [event] occurs.
 */
@SuppressLint("ComposableNaming")
@Composable
fun DoOnLifecycleEvent(
    owner: LifecycleOwner?,
    event: Lifecycle.Event,
    observeKey: Any?,
    action: suspend () -> Unit
) {
    // A null owner falls back to the owner supplied by the current composition.
    val lifecycleOwner = owner ?: LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    // The observer calls this updated state, so a new action lambda on recomposition is used
    // without re-registering the observer.
    val currentOnEvent by rememberUpdatedState(newValue = action)
    // Changing the owner or observeKey disposes the old observer and adds a new one; changing only
    // the action does not.
    DisposableEffect(lifecycleOwner, observeKey) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == event) {
                // The action is suspend, so it runs in the composition's scope and is cancelled
                // when this composable leaves the composition.
                coroutineScope.launch {
                    currentOnEvent()
                }
            }
        }
        // The lifecycle replays past events to a newly added observer, so an ON_START action can
        // run at once if the owner has already started.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps the lifecycle from holding this effect after it
        // leaves.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}


@Composable
fun MDMButton(text:String, isEnabled: Boolean = true,
              onClicked:() -> Unit, modifier: Modifier = Modifier){
    // The fixed size is applied after the caller's modifier.
    Button(
        onClick = {
            onClicked() },
        modifier = modifier
            .size(
                width = dimensionResource(R.dimen._90sdp),
                height = dimensionResource(R.dimen._35sdp)
            ),
        enabled = isEnabled,
        shape = RoundedCornerShape(30.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = colorResource(id = R.color.colorAccent),
            contentColor = Color.Black
        )
    ) {
        // Locale.ROOT keeps the uppercasing the same whatever the device language is.
        Text(
            text = text.uppercase(Locale.ROOT),
            style = MaterialTheme.typography.button,
        )
    }
}

/**
 * Composes Snack bar messages
 */
fun composeSnackBar(
    view: CoordinatorLayout?, msg: String, duration: Int,
    backgroundColor: Int, textColor: Int
) {
    view ?: return
    // The message text view is reached through the snackbar view's first child, its content
    // layout.
    Snackbar.make(view, msg, duration).let {
        it.view.backgroundTintList = ColorStateList.valueOf(backgroundColor)
        ((it.view as ViewGroup).getChildAt(0) as SnackbarContentLayout).messageView.setTextColor(textColor)
        it.show()
    }
}

fun composeSnackBar(
    view: CoordinatorLayout?, msg: String, theme: Preferences.MessagesTheme,
) {
    view ?: return
    // Here the duration comes from the theme, while the background always uses the bottom
    // navigation bar color resource.
    Snackbar.make(view, msg, theme.length).let {
        it.view.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                PelmerioApp.instance.applicationContext,
                R.color.colorBottomNavBarBackground
            )
        )
        ((it.view as ViewGroup).getChildAt(0) as SnackbarContentLayout).messageView.setTextColor(
            ContextCompat.getColor(
                PelmerioApp.instance.applicationContext,
                theme.textColor
            )
        )
        // A new snackbar replaces any one already showing.
        it.show()
    }
}
