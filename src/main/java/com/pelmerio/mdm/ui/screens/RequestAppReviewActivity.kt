/*
 * Shows a progress dialog that cannot be dismissed while the view model sends a list of package
 * names, taken from the launching intent, for review, and closes the activity when the send ends
 * or the user cancels. onCreate reads the extras, then builds Compose content that watches the
 * view model's sendState. That content starts sendJob on the IO dispatcher only when there are
 * names and no job exists yet. It answers a true or false state with a toast and finish(). The
 * content is attached to an existing ComposeView under android.R.id.content if there is one, or
 * else to a new ComposeView after the view-tree owners are set on the decor view.
 */
package com.pelmerio.mdm.ui.screens

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import androidx.activity.viewModels
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.theme.MDMTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RequestAppReviewActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the view model and its sendJob are scoped to this activity
     * and survive configuration changes. The sendJob null check further down relies on this to
     * avoid starting a second send.
     */
    private val viewModel: RequestAppReviewViewModel by viewModels()
    /**
     * Stays null unless the intent carried a non-empty list, and while it is null no work is
     * launched.
     */
    private var packageNames: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Outside touches do not finish the activity, so only Cancel or the send result can close
        // it.
        setFinishOnTouchOutside(false)

        // Set only together with packageNames. If the list is present but EXTRA_NOTIFICATION_ID is
        // absent, Bundle.getInt returns 0, so the success path would cancel notification id 0.
        var notificationId: Int? = null

        LLog.D(
            LLog.GetLogCategory(),
            "[-RRA-] Starting activity ....",
        )

        // Try to get list of package names from intent
        intent.extras?.getStringArrayList("EXTRA_PACKAGE_NAMES")?.let {
            // An empty list is treated the same as a missing one, so both packageNames and
            // notificationId remain null.
            if (it.isNotEmpty()) {
                packageNames = it
                notificationId = intent.extras?.getInt("EXTRA_NOTIFICATION_ID")
            }
        }

        // A single lambda is shared by both attach paths at the end of onCreate, so the two cases
        // show the same UI.
        val screenContent: @Composable () -> Unit = {

            MDMTheme(false) {

                val context = LocalContext.current
                val coroutineScope = rememberCoroutineScope()

                // Null until the view model publishes a result; true means the send succeeded and
                // false means it failed.
                val sentFlag by viewModel.sendState.observeAsState()

                // The empty onDismissRequest ignores back presses and outside taps, which keeps
                // the dialog open until Cancel or a result.
                Dialog(
                    onDismissRequest = {},
                    content = {
                        Column(
                            Modifier
                                .background(
                                    MaterialTheme.colors.background,
                                    RoundedCornerShape(16.dp)
                                )
                                .padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator(
                                Modifier.size(50.dp),
                            )
                            Text(
                                text = stringResource(R.string.request_app_review_message),
                                color = MaterialTheme.colors.onBackground,
                            )
                            Text(
                                text = stringResource(R.string.please_wait),
                                color = MaterialTheme.colors.onBackground,
                            )
                            // Cancel is the only user action that closes the screen while a send
                            // is running.
                            Button(
                                onClick = {
                                    coroutineScope.launch {
                                        // Cancel the running request, then close the activity
                                        viewModel.sendJob?.cancel()
                                        // cancel() only requests cancellation and does not wait
                                        // for the job to finish, so the activity closes about 200
                                        // ms later whether or not the job has stopped.
                                        delay(200)
                                        runOnUiThread {
                                            finish()
                                        }
                                    }
                                },
                                content = {
                                    Text(
                                        text = "Cancel",
                                        color = MaterialTheme.colors.onBackground,
                                    )
                                }
                            )
                        }
                        LaunchedEffect(sentFlag) { when (sentFlag) {
                            // On success the user sees a toast, the originating notification is
                            // removed if an id was given, and the activity closes.
                            true -> {
                                Toast.makeText(
                                    /* context = */ context,
                                    /* text = */ getString(R.string.request_sent_successfully),
                                    /* duration = */ Toast.LENGTH_SHORT
                                ).apply { show() }
                                // The notification is cancelled only on success; after a failure
                                // it stays visible.
                                notificationId?.let {
                                    val notificationManager =
                                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                    notificationManager.cancel(it)
                                }
                                runOnUiThread { finish() }
                            }
                            // On failure only a toast is shown before finishing, and the
                            // notification is left in place.
                            false -> {
                                Toast.makeText(
                                    /* context = */ context,
                                    /* text = */ getString(R.string.request_failed),
                                    /* duration = */ Toast.LENGTH_SHORT
                                ).apply { show() }
                                runOnUiThread { finish() }
                            }
                            // This is the initial state before any result, and it needs no action.
                            null -> {}
                        } }
                        LaunchedEffect(key1 = packageNames) {

                            // Proceeding with the work
                            when (packageNames?.isNotEmpty() == true && viewModel.sendJob == null) {
                                // For example, with a list of two names and sendJob null, the send
                                // starts. If a job is already stored from an earlier composition,
                                // nothing new is launched.
                                true -> {
                                    LLog.D(
                                        LLog.GetLogCategory(),
                                        "[-RRA-] Starting work"
                                    )
                                    viewModel.run {
                                        // Because the job runs in viewModelScope, leaving the
                                        // composition does not cancel it. It stops only through
                                        // Cancel or when the view model is cleared.
                                        sendJob = viewModelScope.launch(Dispatchers.IO) {
                                            // The non-null assertion holds because this branch is
                                            // reached only after packageNames was checked to be
                                            // non-empty.
                                            sendAppsToReview(packageNames!!)
                                        }
                                        sendJob?.start()
                                    }
                                }
                                else -> {
                                    // Nothing has been received
                                }
                            }
                        }

                    })
            }
        }

        // The first child of the content frame is reused if it is already a ComposeView, which
        // avoids stacking a second view.
        val existingComposeView =
            (window.decorView.findViewById<View>(android.R.id.content) as ViewGroup)
                .getChildAt(0) as? ComposeView
        if (existingComposeView != null) with(existingComposeView) {
            // With a null parent context, the view builds its composition from the window it is
            // attached to.
            setParentCompositionContext(null)
            setContent(screenContent)
        } else {
            ComposeView(this).apply {
                setParentCompositionContext(null)
                setContent(screenContent)
            }.also { composeView ->
                val decorView = window.decorView

                // Compose needs lifecycle, ViewModelStore and SavedStateRegistry owners on the
                // view tree before the ComposeView attaches. Each owner is set only if none
                // exists, so existing owners are not replaced.
                if (decorView.findViewTreeLifecycleOwner() == null) {
                    decorView.setViewTreeLifecycleOwner(this)
                }
                if (decorView.findViewTreeViewModelStoreOwner() == null) {
                    decorView.setViewTreeViewModelStoreOwner(this)
                }
                if (decorView.findViewTreeSavedStateRegistryOwner() == null) {
                    decorView.setViewTreeSavedStateRegistryOwner(this)
                }

                // WRAP_CONTENT sizes the root to the dialog content rather than filling the
                // window.
                setContentView(
                    composeView,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }

    }

}
