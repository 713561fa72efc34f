/*
 * Exposes the stored app configuration from the repository's flow as LiveData for observers.
 */
package com.pelmerio.mdm.ui.viewmodel;

import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import com.pelmerio.mdm.db.AppDatabase;
import com.pelmerio.mdm.db.entities.AppConfigFromRemote;

public final class DashboardFragmentAboutViewModel extends ViewModel {

    /**
     * The flow is collected in the view model's scope; collection stops 5000 ms after the last
     * observer goes inactive and restarts when an observer becomes active again.
     */
    public final LiveData<AppConfigFromRemote> appConfigLiveData = FlowLiveDataConversions.asLiveData(AppDatabase.Companion.getAppConfigRepository().getAppConfig(),
            ViewModelKt.getViewModelScope(this).getCoroutineContext(), 5000L);

}
