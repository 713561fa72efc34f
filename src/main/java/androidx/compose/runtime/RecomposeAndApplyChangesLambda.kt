/*
 * Implements a single Function1 whose behaviour is chosen by classId: id 0 runs one recomposer
 * frame and id 1 dispatches apps manager screen actions. Each secondary constructor fills the nine
 * generic slots, and invoke casts them back to the types that constructor stored. During a frame,
 * animation awaiters are sent the frame time first. Invalidated compositions are then recomposed
 * until no new work appears, pending inserts are performed, and changes are applied, late-applied
 * and completed in that order. An exception in any stage reports the error, clears every pending
 * collection and ends the frame early.
 */
package androidx.compose.runtime

import android.content.Context
import android.os.Trace
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.runtime.collection.IdentityArraySet
import androidx.compose.runtime.snapshots.currentSnapshot
import androidx.compose.runtime.snapshots.fastForEach
import androidx.compose.runtime.snapshots.sendApplyNotifications
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsManagerScreenActions
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsManagerScreenFabCompleteEffect
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsManagerScreenFabEffect
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsManagerScreenSheetEffect
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.AppsManagerScreenTabEffect
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.getAppsViewModel
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.helper
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shared function object: classId 0 runs one recomposer frame,
// classId 1 handles the apps manager screen actions.
class RecomposeAndApplyChangesLambda private constructor(
    
    private val classId: Int,
    
    private val owner: Any,
    
    private val modifiedValues: Any,
    
    private val alreadyComposed: Any,
    
    private val toRecompose: Any,
    
    private val toInsert: Any,
    
    private val toLateApply: Any,
    
    private val toApply: Any,
    
    private val toComplete: Any
) : Lambda<Unit>(1), Function1<Any?, Unit> {

    /**
     * The recomposer goes in owner and each working collection goes in the slot of the same name;
     * the caller owns these collections and they are cleared and refilled on each frame.
     */
    constructor(
        recomposer: Recomposer,
        modifiedValues: IdentityArraySet<Any>,
        alreadyComposed: IdentityArraySet<Any>,
        toRecompose: MutableList<CompositionImpl>,
        toInsert: MutableList<CompositionImpl>,
        toLateApply: MutableSet<CompositionImpl>,
        toApply: MutableList<CompositionImpl>,
        toComplete: MutableSet<CompositionImpl>
    ) : this(0, recomposer, modifiedValues, alreadyComposed, toRecompose, toInsert, toLateApply, toApply, toComplete)

    /**
     * Slots are filled by position, not by name: owner gets the scope, modifiedValues the filter
     * text, alreadyComposed the sheet state, toRecompose the selected apps, toInsert the
     * request-mode flag, toLateApply the FAB loading flag, toApply the context and toComplete the
     * enabling flag.
     */
    constructor(
        scope: CoroutineScope,
        filterText: MutableState<String>,
        sheetState: BottomSheetScaffoldState,
        selectedApps: MutableState<Map<String, Boolean>>,
        isRequestMode: MutableState<Boolean>,
        context: Context,
        isFabLoading: MutableState<Boolean>,
        isEnabling: MutableState<Boolean>
    ) : this(1, scope, filterText, sheetState, selectedApps, isRequestMode, isFabLoading, context, isEnabling)

    /**
     * The single argument is a frame time in nanoseconds when classId is 0 and a screen action
     * object otherwise; the casts below hold only if the constructor matching that classId was
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(frameTime: Any?) {
        when (classId) {
            0 -> {
        val frameTimeNanos = (frameTime as Number).toLong()
        // Animation work runs only when something awaits the frame clock, so a frame with no
        // awaiters goes straight to recomposition.
        if ((owner as Recomposer).hasBroadcastFrameClockAwaiters) {
            owner as Recomposer
            Trace.beginSection("Recomposer:animation")
            try {
                // Frame callbacks may write state, and the apply notifications that follow make
                // those writes count as modified before the invalidations are gathered below.
                owner.broadcastFrameClock.sendFrame(frameTimeNanos)

                // Ensure any global changes are observed
                sendApplyNotifications()
            } finally {
                Trace.endSection()
            }
        }
        owner as Recomposer
        val modifiedValues = modifiedValues as IdentityArraySet<Any>
        val alreadyComposed = alreadyComposed as IdentityArraySet<Any>
        val toRecompose = toRecompose as MutableList<CompositionImpl>
        val toInsert = toInsert as MutableList<CompositionImpl>
        val toLateApply = toLateApply as MutableSet<CompositionImpl>
        val toApply = toApply as MutableList<CompositionImpl>
        val toComplete = toComplete as MutableSet<CompositionImpl>
        Trace.beginSection("Recomposer:recompose")
        try {
            owner.recordComposerModifications()
            // Pending invalidations are copied and cleared under the lock, so an invalidation
            // posted by another thread after the copy waits for the next frame instead of being
            // lost.
            synchronized(owner.stateLock) {
                owner.compositionInvalidations.fastForEach { toRecompose += it }
                owner.compositionInvalidations.clear()
            }

            // Both sets are reset so that values and compositions left over from an earlier frame
            // cannot trigger or suppress recomposition in this one.
            modifiedValues.clear()
            alreadyComposed.clear()

            // Each pass can add compositions through modified values, so the loop runs until a
            // pass adds nothing. For example, if recomposing A writes state S that B reads, B is
            // queued for the next pass, while A is never queued twice because it is in
            // alreadyComposed.
            while (toRecompose.isNotEmpty() || toInsert.isNotEmpty()) {

                try {
                    toRecompose.fastForEach { composition ->
                        alreadyComposed.add(composition)
                        // A non-null result means the composition produced changes, which are
                        // applied only after all recomposition and insert passes have finished.
                        val modifiedContent = owner.performRecompose(composition, modifiedValues)
                        if (modifiedContent != null) {
                            toApply += modifiedContent
                        }
                    }
                } catch (e: Exception) {
                    // Recomposition errors are reported as recoverable, unlike errors in the apply
                    // stages below; the return skips the rest of the frame, but the outer finally
                    // still closes the trace section.
                    owner.processCompositionError(e, recoverable = true)
                    // Drop all pending work after an error
                    clearRecompositionState(
                        toRecompose, toInsert, toApply, toLateApply, toComplete, modifiedValues, alreadyComposed
                    )
                    return
                } finally {
                    // The list is cleared in the finally so that the scan below refills it only
                    // with newly affected compositions.
                    toRecompose.clear()
                }

                if (modifiedValues.isNotEmpty()) {
                    synchronized(owner.stateLock) {
                        // A known composition is queued only if it has not yet been composed this
                        // frame and observes at least one modified value.
                        owner.knownCompositions.fastForEach { value ->
                            if (
                                value !in alreadyComposed && value.observesAnyOf(modifiedValues)
                            ) {
                                toRecompose += value
                            }
                        }
                    }
                }

                // Inserts are done only once no recomposition is pending, so inserted content sees
                // the results of every recomposition pass.
                if (toRecompose.isEmpty()) {
                    // Perform a post-recompose insert if nothing needs to be recomposed.
                    try {
                        owner.fillToInsert(toInsert)
                        // Performing inserts can create more pending inserts, so fillToInsert is
                        // called again after each batch until it leaves the list empty.
                        while (toInsert.isNotEmpty()) {
                            toLateApply += owner.performInsertValues(toInsert, modifiedValues)
                            owner.fillToInsert(toInsert)
                        }
                    } catch (e: Exception) {
                        owner.processCompositionError(e, recoverable = true)
                        clearRecompositionState(
                            toRecompose, toInsert, toApply, toLateApply, toComplete, modifiedValues, alreadyComposed
                        )
                        return
                    }
                }
            }

            // Apply the changes produced by recomposition
            if (toApply.isNotEmpty()) {
                try {
                    // Every composition that has applied changes is recorded before applying, so
                    // changesApplied is still called later for each one.
                    toComplete.addAll(toApply)
                    toApply.fastForEach { it.applyChanges() }
                } catch (e: Exception) {
                    owner.processCompositionError(e)
                    clearRecompositionState(
                        toRecompose, toInsert, toApply, toLateApply, toComplete, modifiedValues, alreadyComposed
                    )
                    return
                } finally {
                    toApply.clear()
                }
            }

            if (toLateApply.isNotEmpty()) {
                try {
                    // toComplete is a set, so a composition that appears in both toApply and
                    // toLateApply gets changesApplied only once.
                    toComplete.addAll(toLateApply)
                    toLateApply.forEach { it.applyLateChanges() }
                } catch (e: Exception) {
                    owner.processCompositionError(e)
                    clearRecompositionState(
                        toRecompose, toInsert, toApply, toLateApply, toComplete, modifiedValues, alreadyComposed
                    )
                    return
                } finally {
                    toLateApply.clear()
                }
            }

            if (toComplete.isNotEmpty()) {
                try {
                    // Completion runs only after all normal and late changes have been applied,
                    // across every composition.
                    toComplete.forEach { it.changesApplied() }
                } catch (e: Exception) {
                    owner.processCompositionError(e)
                    clearRecompositionState(
                        toRecompose, toInsert, toApply, toLateApply, toComplete, modifiedValues, alreadyComposed
                    )
                    return
                } finally {
                    toComplete.clear()
                }
            }

            // Derived recomposer state is recomputed only on a frame that finished without error,
            // because each error path returns before this line.
            synchronized(owner.stateLock) { owner.deriveStateLocked() }

            // Ensure any state objects initialized during composition are in a non-initial
            // state.
            currentSnapshot().notifyObjectsInitialized()
            // Clearing here keeps values observed in this frame from leaking into the next one;
            // the removed-compositions record is dropped for the same reason.
            alreadyComposed.clear()
            modifiedValues.clear()
            owner.compositionsRemoved = null
        } finally {
            Trace.endSection()
        }
            }
            else -> {
                                // Here the argument must be a screen action; any other type throws
                                // at this cast.
                                frameTime as AppsManagerScreenActions
                                // Actions not listed below fall into the empty branch and are
                                // ignored.
                                when (frameTime) {
                is AppsManagerScreenActions.FilterTextUpdated -> {
                    (modifiedValues as MutableState<String>).value = frameTime.filterText
                }

                // Nothing happens when no apps are selected; otherwise the request-mode flag
                // decides between sending an e-mail and running the FAB effect.
                AppsManagerScreenActions.FABAction -> {
                    val selectedApps = toRecompose as MutableState<Map<String, Boolean>>
                    if (selectedApps.value.isNotEmpty()) {
                        if (!(toInsert as MutableState<Boolean>).value) {
                            // Compose a support e-mail listing the selected apps
                            val apps = selectedApps.value
                            // A false value puts an app in the issues list and a true value puts
                            // it in the disabled list; for example, {a=false, b=true} gives
                            // issueApps [a] and disabledApps [b].
                            val issueApps = apps.filter { !it.value }.keys.toList()
                            val disabledApps = apps.filter { it.value }.keys.toList()
                            val body = StringBuilder()
                            issueApps.takeIf { it.isNotEmpty() }?.let {
                                body.append(
                                    "The following applications are having issues:\n\n" +
                                        it.joinToString("\n") + "\n"
                                )
                            }
                            disabledApps.takeIf { it.isNotEmpty() }?.let {
                                // The blank-line separator is added only when an issues section
                                // comes first; with [a] and [b], the body holds the issues
                                // section, a blank gap, then the disabled section with its reason
                                // prompt.
                                if (issueApps.isNotEmpty()) {
                                    body.append("\n\n")
                                }
                                body.append(
                                    "The following applications are currently disabled:\n\n" +
                                        it.joinToString("\n") +
                                        "\n\nI request these applications to be enabled for the following reason:\n- PLEASE DESCRIBE THE REASON HERE -\n\n"
                                )
                            }
                            // Because the selection is non-empty here, each entry falls into one
                            // of the two lists, so the closing line is added whenever this branch
                            // runs.
                            if (issueApps.isNotEmpty() || disabledApps.isNotEmpty()) {
                                body.append("\nPlease assist.")
                            }
                            val message = body.toString()
                            // The subject joins a string resource and the helper's username, for
                            // example "<title> - User: <name>".
                            val subject = PelmerioApp.applicationContext().resources
                                .getString(R.string.title_support_email_apps) +
                                " - User: " + helper.filteringUsername
                            // The recipient address comes from the support info the helper returns
                            // for this application's package name.
                            val email = helper.getSupportInfo(PelmerioApp.applicationContext().packageName).email
                            helper.sendEmail(email, subject, message)
                        } else {
                            (owner as CoroutineScope).launch(
                                block = AppsManagerScreenFabEffect(
                                    context = toApply as Context,
                                    isFabLoading = toLateApply
                                            as MutableState<Boolean>,
                                    selectedApps = selectedApps
                                )
                            )
                        }
                        (owner as CoroutineScope).launch(
                            block = AppsManagerScreenFabCompleteEffect()
                        )
                    }
                }

                // The sheet effect receives the sheet state stored in the alreadyComposed slot.
                AppsManagerScreenActions.SheetAction -> {
                    (owner as CoroutineScope).launch(
                        block = AppsManagerScreenSheetEffect(
                            sheetState = alreadyComposed as BottomSheetScaffoldState
                        )
                    )
                }

                // The tab effect receives the filter text state stored in the modifiedValues slot.
                AppsManagerScreenActions.TabChanged -> {
                    (owner as CoroutineScope).launch(
                        block = AppsManagerScreenTabEffect(
                            filterText = modifiedValues as MutableState<String>
                        )
                    )
                }

                                                                                                                is AppsManagerScreenActions.AppItemSelected -> {
                    // This branch updates the view model's selection, not the selection state held
                    // in the toRecompose slot.
                    val selectedApps = getAppsViewModel().selectedApps
                    val packageName = frameTime.packageName
                    // A key that is already present is removed and a missing key is added with its
                    // isReqAccess value; if the map itself is null, neither test holds and nothing
                    // is posted.
                    if (selectedApps.value?.containsKey(packageName) == true) {
                        // Already selected: deselect it
                        selectedApps.postValue(selectedApps.value?.minus(packageName))
                    } else if (selectedApps.value?.containsKey(packageName) == false) {
                        selectedApps.postValue(selectedApps.value?.plus(packageName to frameTime.isReqAccess))
                    }
                }

                is AppsManagerScreenActions.AppItemEnable -> {
                    (toComplete as MutableState<Boolean>).value = true
                    // The enabling flag is set to true before the enable request is made.
                    getAppsViewModel().reqEnableApp(frameTime.packageName, frameTime.isSystemApp)
                }

                else -> {}
            }
            }
        }
            }
}
