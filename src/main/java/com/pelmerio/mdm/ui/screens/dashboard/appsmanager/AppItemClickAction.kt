/*
 * Turns a tap on an app row into either a selection toggle or a short refusal message. It is a
 * parameterless function object, so it can be passed directly wherever a click lambda is expected.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import android.content.Context
import android.widget.Toast
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppItemClickAction(
    private val type: Int,
    private val canRequestReview: Boolean,
    private val isAppDisabled: Boolean,
    private val entry: AppListItemEntry.AppListEntry,
    private val scope: CoroutineScope,
    private val onItemSelected: (String, Boolean) -> Unit,
    private val context: Context
): () -> Unit {
    override fun invoke() {
        // Only the selection mode reacts to item clicks
        if(type==2){
            // Selection is refused only when review requests are possible and the app is disabled,
            // already in meta apps, or already requested; with canRequestReview false, every entry
            // is selectable.
            if (canRequestReview && (isAppDisabled || entry.isInMetaApps || entry.appWithState.wasRequested)) {
                scope.launch {
                    Toast.makeText(
                        context,
                        context.resources.getString(R.string.cannot_select_apps_in_this_state),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // The flag passed along is true only when managedState is exactly false.
                onItemSelected.invoke(
                    entry.appWithState.app.packageName,
                    entry.appWithState.managedState == false
                )
            }
        }
    }
}
