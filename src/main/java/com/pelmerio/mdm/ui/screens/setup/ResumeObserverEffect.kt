/*
 * Serves as the body of a Compose DisposableEffect: it registers a lifecycle observer that runs
 * the callback currently held in savedOnResume on each ON_RESUME, and removes that observer on
 * dispose.
 */
package com.pelmerio.mdm.ui.screens.setup

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ResumeObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val savedOnResume: MutableState<() -> Unit>
) : Function1<DisposableEffectScope, DisposableEffectResult> {

    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        val observer = LifecycleEventObserver { _, event ->

            if (event == Lifecycle.Event.ON_RESUME) {
                // The state is read when the event fires, so a callback stored after registration
                // is the one that runs.
                savedOnResume.value()
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        return object : DisposableEffectResult {
            override fun dispose() {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
    }
}
