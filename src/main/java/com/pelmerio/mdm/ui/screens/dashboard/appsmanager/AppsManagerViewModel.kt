/*
 * Backs the apps manager screen with three filtered lists, each a StateFlow of GenericDataState:
 * blocked apps from the managed-apps database, installed apps the policy allows, and the other
 * installed apps. Each list is built by combine from the shared search term and filter options
 * plus its own sources, such as installed packages, the policy's allowed list, the disabled set
 * and the already-requested set. The shared refreshTick drives re-reads: each refreshAppList()
 * fetches installed and already-requested apps again, and those reads flow into every list built
 * from them. Selection is a map from package name to entry. requestEnableSelectedApps turns it
 * into a single enable request, sent through a rendezvous channel to enableApp, or a review
 * request for several apps, and then clears it.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.asFlow
import androidx.compose.runtime.mutableStateOf
import com.pelmerio.mdm.backoffice.enums.PackageType
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.db.entities.App
import com.pelmerio.mdm.db.entities.AppState
import com.pelmerio.mdm.db.entities.AppWithState
import com.pelmerio.mdm.db.repository.ManagedAppsRepository
import com.pelmerio.mdm.db.repository.PolicyConfigRepository
import com.pelmerio.mdm.network.tasks.AppActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class AppsManagerViewModel : ViewModel() {

    /**
     * Although lazy, both repositories are resolved while the ViewModel is constructed, because
     * canRequestAppReview and blockedApps read them in their initializers.
     */
    private val policyConfigRepository: PolicyConfigRepository by lazy { AppDatabase.policyConfigRepository }
    private val managedAppsRepository: ManagedAppsRepository by lazy { AppDatabase.managedAppsRepository }

    /**
     * StateFlow drops a value equal to the current one, so setting the same term again rebuilds no
     * list.
     */
    val searchFilter = MutableStateFlow("")
    /**
     * Only changes matter, not the value. Each increment re-runs the reads mapped from it, and
     * starting at 0 makes each such read run once as soon as its list is collected.
     */
    private val refreshTick = MutableStateFlow(0)
    val pm: PackageManager by lazy { PelmerioApp.instance.packageManager }
    /**
     * The lists read this through asFlow with distinctUntilChanged, so they get the current
     * options at start and then only unequal updates.
     */
    val selectedOptions = MutableLiveData(AppsManagerFilterOptions())
    val appActionRequestCaller = AppActions()

    // Falls back to an empty list when no restrictions helper is available
    private val disabledApps: Flow<List<String>> =
        PelmerioApp.instance.restrictionsManager?.getAllDisabledApps()?.map { apps -> apps.map { it.packageName } }
            ?.flowOn(Dispatchers.Default)
            ?: flow { emit(emptyList<String>()) }

    /**
     * True only when a policy config exists and its review flag is exactly true; a null config or
     * flag gives false. Eagerly starts at construction, and false shows until the first config
     * arrives.
     */
    val canRequestAppReview: StateFlow<Boolean> = policyConfigRepository.getPolicyConfig()
        .map { it?._allow_app_review_request == true }
        .flowOn(Dispatchers.IO)
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            initialValue = false
        )

    /** Read again on each refreshAppList(), so apps requested meanwhile show as requested. */
    val appsAlreadyRequestedForReview: StateFlow<List<String>> = refreshTick.transform<Int, List<String>> { emitAppsAlreadyRequestedForReview() }
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.Eagerly, listOf())

    /**
     * Keyed by package name, so selecting a package twice keeps only the latest entry. Values are
     * typed Any and are cast back when read.
     */
    val selectedApps = MutableLiveData<Map<String, Any>>(mapOf())
    /**
     * RENDEZVOUS has no buffer: each send suspends until the enableApp stream takes the pair,
     * which happens only while that stream's upstream is running.
     */
    val packageNameToRequestEnable = Channel<Pair<String?, PackageType>>(Channel.RENDEZVOUS)

    /**
     * A new pair cancels the enableAppFlow still running for the previous one, so only the latest
     * request's states arrive. An error ends the stream through the empty catch, and the state
     * keeps its last value.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val enableApp: StateFlow<GenericDataState> = packageNameToRequestEnable
        .receiveAsFlow()
        .transformLatest {
            enableAppFlow(this, it)
        }
        .catch { }
        .flowOn(Dispatchers.IO)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            GenericDataState.Idle
        )

    /**
     * combine waits until all five sources have emitted once, so the list stays at Loading until
     * disabledApps delivers. Each found AppListEntry is rebuilt from its database app: enabled
     * unless its package is in disabled, requested if it is in requested, with no icon. Headers
     * and unmatched rows pass through. With disabled = ["com.example.a"], that row gets enabled =
     * false. An appType of 0 maps to APP_TYPE_SYSTEM and anything else maps to APP_TYPE_USER.
     */
    val blockedApps: StateFlow<GenericDataState> = combine(
        searchFilter.asStateFlow(),
        disabledApps,
        managedAppsRepository.managedAppsDao.getBlockedApps()
            .flowOn(Dispatchers.IO)
            .map { apps -> apps.filter { it.packageName !in IGNORED_APPS } },
        selectedOptions.asFlow().distinctUntilChanged(),
        appsAlreadyRequestedForReview
    ) { term, disabled, apps, options, requested ->
        // filterBlockedApps: package or label, user apps before system apps; an empty result is
        // NoDataAvailable. Its rows then get back each app's device and review state.
        when (val found = filterBlockedApps(term, apps.map { AppState(it.packageName, if (it.appType == 0) PackageType.APP_TYPE_SYSTEM else PackageType.APP_TYPE_USER, it.appName) }, apps.map { it.packageName }, options)) {
            is GenericDataState.HaveData -> GenericDataState.HaveData((found.payload as List<*>).map { row ->
                apps.firstOrNull { row is AppListItemEntry.AppListEntry && it.packageName == row.appWithState.app.packageName }
                    ?.let { app -> AppListItemEntry.AppListEntry(AppWithState(app, app.packageName !in disabled, app.packageName in requested), null, false) } ?: row })
            else -> found
        }
    }
        .onStart { emit(GenericDataState.Loading) }
        .catch { }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, GenericDataState.Idle)

    /**
     * The installed-app list is read again on each refreshAppList(), so installs or removals show
     * up after a refresh. Options equal to the previous ones are dropped before they trigger
     * a rebuild.
     */
    val allowedApps: StateFlow<GenericDataState> =
        combine(
            searchFilter.asStateFlow(),
            refreshTick.map { pm.getInstalledApplications(PackageManager.GET_META_DATA) },
            policyConfigRepository.getPolicyConfig()
                .flowOn(Dispatchers.IO)
                .map { it?._meta_apps.orEmpty() },
            selectedOptions.asFlow().distinctUntilChanged()
        ) { term, apps, allowed, options ->
            if (allowed.isEmpty() || apps.isEmpty())
                // A missing policy config becomes an empty allowed list, so no config, or no
                // installed apps, gives NoDataAvailable before any filtering.
                return@combine GenericDataState.NoDataAvailable

            val filtered = when {
                // Matches the package name only, ignoring case: the term "MAPS" keeps
                // com.example.maps. A blank term such as "  " keeps every app.
                term.isNotBlank() -> apps.filter {
                    it.packageName.contains(
                        term,
                        ignoreCase = true
                    )
                }

                else -> apps
            }.filter {
                it.packageName !in IGNORED_APPS
            }.filter {
                // Every app kept here is in the policy list, so each entry is built with
                // isInMetaApps true. That sort key then ties for all entries, and the order comes
                // from the name key alone.
                it.packageName in allowed
            }.groupBy { app ->
                // Group keys: user apps (1) are listed before system apps (100)
                if ((app.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // The same FLAG_SYSTEM test sets appType to 0 for system apps and 1 for user
                    // apps, and requestEnableSelectedApps reads 0 as a system app.
                    100
                } else {
                    1
                }
            }.toSortedMap().flatMap { group ->
                listOf(
                    AppListItemEntry.Header(
                        group.key
                    )
                ) + group.value.map { app ->
                    AppListItemEntry
                        .AppListEntry(
                            AppWithState(
                                App(
                                    app.packageName,
                                    pm.getApplicationLabel(app).toString(),
                                    null,
                                    if ((app.flags and ApplicationInfo.FLAG_SYSTEM) != 0) 0 else 1
                                ),
                                true,
                                false
                            ),
                            pm.getApplicationIcon(app.packageName),
                            true
                        )
                }.let { entries ->
                    when (options.order) {
                        // Sorting runs inside each group's let, after its Header was prepended, so
                        // each header stays first and the groups never mix.
                        AppsOrder.PACKAGE_NAME -> {
                            when (options.sort) {
                                // Any sort value other than ASCENDING sorts descending.
                                AppsSort.ASCENDING -> {
                                    entries.sortedWith(
                                        compareByDescending<AppListItemEntry.AppListEntry> {
                                            it.isInMetaApps
                                        }.thenBy {
                                            it.appWithState.app.packageName
                                        }
                                    )
                                }

                                else -> {
                                    entries.sortedWith(
                                        compareByDescending<AppListItemEntry.AppListEntry> {
                                            it.isInMetaApps
                                        }.thenByDescending {
                                            it.appWithState.app.packageName
                                        }
                                    )
                                }
                            }
                        }

                        else -> {
                            // Every order other than PACKAGE_NAME sorts by label. String order is
                            // case-sensitive, so ascending "alarm" and "Zeta" come out as "Zeta",
                            // "alarm".
                            when (options.sort) {
                                AppsSort.ASCENDING -> {
                                    entries.sortedWith(
                                        compareByDescending<AppListItemEntry.AppListEntry> {
                                            it.isInMetaApps
                                        }.thenBy {
                                            it.appWithState.app.appName
                                        }
                                    )
                                }

                                else -> {
                                    entries.sortedWith(
                                        compareByDescending<AppListItemEntry.AppListEntry> {
                                            it.isInMetaApps
                                        }.thenByDescending {
                                            it.appWithState.app.appName
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Headers count as entries, so the list is empty only when every app was filtered out.
            // A NameNotFoundException, for instance from getApplicationIcon for a package removed
            // after listing, makes retry restart the combine and read the installed apps again.
            return@combine when {
                filtered.isEmpty() -> GenericDataState.NoDataAvailable
                else -> GenericDataState.HaveData(filtered)
            }
        }
            .onStart { emit(GenericDataState.Loading) }
            .retry { it is PackageManager.NameNotFoundException }
            .catch { }
            .flowOn(Dispatchers.Default)
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(3000),
                GenericDataState.Idle
            )

    /**
     * Lists installed apps that are neither allowed by policy nor disabled (combineOtherApps).
     */
    val otherApps: StateFlow<GenericDataState> = combine(
            searchFilter.asStateFlow(),
            refreshTick.transform { emitInstalledApps(this) },
            policyConfigRepository.getPolicyConfig()
                .flowOn(Dispatchers.IO)
                .map { it?._meta_apps.orEmpty() },
            disabledApps,
            selectedOptions.asFlow().distinctUntilChanged()
        ) { term, apps, allowed, disabled, options -> combineOtherApps(term, apps, allowed, disabled, options) }
            .onStart { emitLoading(this) }
            .retry { it is PackageManager.NameNotFoundException }
            .catch { }
            .flowOn(Dispatchers.Default)
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                GenericDataState.Idle
            )

    /**
     * An unchanged term is ignored, as the StateFlow drops equal values; the alias on the next
     * line behaves the same.
     */
    fun submitSearchTerm(term: String) { searchFilter.value = term }
    fun updateAppsListFilterString(term: String) = submitSearchTerm(term)
    fun handleChangeOptions(options: AppsManagerFilterOptions) = postChangedOptions(options)
    fun updateAppsListFilterOptions(options: AppsManagerFilterOptions) = postChangedOptions(options)
    /**
     * Each call gives a new value, so every read mapped from refreshTick runs again; allowedApps
     * does so only while subscribed.
     */
    fun refreshAppList() { refreshTick.value++ }

    fun updateSelectedApps(entry: AppListItemEntry.AppListEntry, selected: Boolean) {
        val pkg = entry.appWithState.app.packageName
        // Builds a new map rather than changing the current one. A null value counts as empty, and
        // deselecting an unselected package changes nothing.
        val updated = selectedApps.value.orEmpty().let { if (selected) it + (pkg to entry) else it - pkg }
        // setValue is only allowed on the main thread, so other threads use postValue. That update
        // lands later, so reading the value at once may still give the old map.
        if (Looper.myLooper() == Looper.getMainLooper()) selectedApps.value = updated else selectedApps.postValue(updated)
    }

    fun reqEnableApp(pkg: String, isSystemApp: Boolean) {
        // send suspends until enableApp receives the pair, so it runs in its own coroutine and the
        // caller returns at once.
        viewModelScope.launch { packageNameToRequestEnable.send(pkg to if (isSystemApp) PackageType.APP_TYPE_SYSTEM else PackageType.APP_TYPE_USER) }
    }

    /** One selected app goes through the enable request; several go to RequestAppReviewActivity. */
    fun requestEnableSelectedApps(context: Context, alreadyRequested: List<String>) {
        val selected = selectedApps.value.orEmpty()
        // For a single selection, its entry decides the type. An entry that is not an AppListEntry
        // yields null, which is not 0, so the app is sent as a user app.
        if (selected.size == 1) {
            val entry = selected.values.single() as? AppListItemEntry.AppListEntry
            reqEnableApp(selected.keys.single(), entry?.appWithState?.app?.appType == 0)
        } else if (selected.isNotEmpty()) {
            // Two or more selections: every selected package is marked true and passed with the
            // already-requested list.
            RequestAppReview(context, mutableStateOf(alreadyRequested), mutableStateOf(selected.mapValues { true }))
        }
        // Runs in every case, including an empty selection. The enable request already holds its
        // package and type, so clearing does not affect it.
        clearSelections()
    }

    /**
     * Initialized on first access to the companion, which requires PelmerioApp.instance to be set
     * by then.
     */
    companion object {
        // Packages never listed in the apps manager
        val IGNORED_APPS: List<String> = listOf(
            PelmerioApp.instance.packageName,
            "com.pelmerio.mdm.store"
        )
    }
}
