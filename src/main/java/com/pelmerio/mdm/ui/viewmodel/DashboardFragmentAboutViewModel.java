package com.pelmerio.mdm.ui.viewmodel;

import androidx.lifecycle.CoroutineLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import com.pelmerio.mdm.db.AppDatabase;

public final class DashboardFragmentAboutViewModel extends ViewModel {

    /**
     * The LiveData stops collecting 5000 ms after its last observer leaves, so a quick
     * configuration change keeps the query running. It runs in viewModelScope and ends when the
     * ViewModel is cleared.
     */
    public final CoroutineLiveData appConfigLiveData = ViewModelKt.asLiveData(AppDatabase.appConfigRepository.getAppConfig(),
            ViewModelKt.getViewModelScope(this).coroutineContext, 5000L);

}
