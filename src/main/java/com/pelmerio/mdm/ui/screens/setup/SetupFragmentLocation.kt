/*
 * Shows the setup step where the user picks a server location and keeps it in sync with the shared
 * SetupViewModel. On each start the fragment stores the recommended location id as the current
 * server country, then asks for fresh data. Every emitted LocationData redraws the flag, the
 * recommendation text and the list, and rebinds the click handlers. Tapping "automatic" or a list
 * row both go through updateLocationData. That extension works in the application scope on IO: it
 * applies the choice through LocationManager, publishes the new state and clears the loading flag.
 */
package com.pelmerio.mdm.ui.screens.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.ItemDecoration
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.adapters.LocationAdapter
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.backoffice.workers.LocationManager
import com.pelmerio.mdm.db.entities.Location
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment
import com.pelmerio.mdm.PelmerioApp
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject

/**
 * Next is always enabled, so the user can move on without choosing a location.
 */
class SetupFragmentLocation : BaseSetupFragment() {
    private lateinit var binding: Binding
    /**
     * Holds the automatic flag from the latest emitted data; the automatic tap sets it to true and
     * passes it on as the user-choice flag.
     */
    private var containsAutomatic = false
    private val locationManager = LocationManager()
    private val helper: Helper by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated without a parent, and the framework attaches the returned view
        // itself.
        val layout = layoutInflater.inflate(R.layout.fragment_setup_location, null, false)

        // Every view of the layout must be present, otherwise inflation fails with its resource name
        fun <T : View> requiredView(id: Int): T = layout.findViewById<T>(id)
            ?: throw NullPointerException(
                "Missing required view with ID: " + layout.resources.getResourceName(id)
            )

        val btnBack = requiredView<Button>(R.id.btn_back)
        val btnNext = requiredView<Button>(R.id.btn_next)
        // These lookups only check that the views exist; their results are not kept in Binding.
        requiredView<CardView>(R.id.cardView)
        requiredView<Guideline>(R.id.guideline_bottom)
        requiredView<Guideline>(R.id.guideline_end)
        requiredView<Guideline>(R.id.guideline_start)
        requiredView<Guideline>(R.id.guideline_top)
        val ivRecommendedLogo = requiredView<ShapeableImageView>(R.id.iv_recommended_logo)
        requiredView<ProgressBar>(R.id.pb_detecting_location)
        val rvLocationsList = requiredView<RecyclerView>(R.id.rv_locations_list)
        val tvAutomatic = requiredView<AppCompatTextView>(R.id.tv_automatic)
        requiredView<TextView>(R.id.tv_devadm_title)
        val tvLocationRecommendation = requiredView<AppCompatTextView>(R.id.tv_location_recomandation)
        requiredView<TextView>(R.id.tv_location_wait)
        val waitView = requiredView<ConstraintLayout>(R.id.wait_view)

        binding = Binding(
            btnBack = btnBack,
            btnNext = btnNext,
            ivRecommendedLogo = ivRecommendedLogo,
            rvLocationsList = rvLocationsList,
            tvAutomatic = tvAutomatic,
            tvLocationRecommendation = tvLocationRecommendation,
            waitView = waitView,
        )
        return layout
    }

    override fun onStart() {
        super.onStart()
        // The recommended id is fetched on IO, but updateLocationData must start on Main because
        // it sets the LiveData loading flag with value, which is only allowed on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            helper.setCurrentServerCountry(locationManager.getRecommendedLocationId())
            withContext(Dispatchers.Main) {
                LLog.D(LLog.GetLogCategory(), "from here")
                // Passing null with false publishes the current state without applying any choice.
                setupViewModel.updateLocationData(null, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnBack.setOnClickListener {
            navController.navigateUp()
        }
        binding.btnNext.apply {
            background = ContextCompat.getDrawable(context, R.drawable.btn_round_fill_enable)
            isEnabled = true
            setOnClickListener {
                navController.navigateTo(Onboarding.LocationRules)
            }
        }
        binding.rvLocationsList.apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(ItemDecoration())
        }

        setupViewModel.isLocationDataLoading.observe(viewLifecycleOwner) { loading ->
            binding.waitView.visibility = if (loading) View.VISIBLE else View.GONE
        }

        // repeatOnLifecycle cancels collection when the view stops and restarts it from the latest
        // state on the next start.
        lifecycleScope.launchWhenStarted {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                setupViewModel.locationData.collect { data ->
                    containsAutomatic = data.containsAutomatic
                    data.recommendedServerPair?.second?.let { binding.ivRecommendedLogo.setImageResource(it) }
                    // The listener is replaced on every emission, so it always sees the newest
                    // view-model state.
                    binding.tvAutomatic.setOnClickListener {
                        containsAutomatic = true
                        setupViewModel.updateLocationData(null, containsAutomatic)
                        // The main server is only switched and reconnected while a connection is
                        // active; otherwise only the view-model state changes.
                        if (helper.isConnected()) {
                            lifecycleScope.launch(Dispatchers.IO) {
                                locationManager.setMainServerFromLocation(
                                    setupViewModel.recommendedLocation ?: GlobalSharedPreferences.getString("CURRENT_COUNTRY", "")
                                )
                                withContext(Dispatchers.Main) {
                                    // Runs after setMainServerFromLocation finishes, so
                                    // getCurrentServerId gives the server just chosen.
                                    helper.connectTo(
                                        Helper.getCurrentServerId(),
                                        "Settings Activity",
                                        LLog.GetLogCategory(),
                                    )
                                }
                            }
                        }
                    }
                    // If there is no recommended pair, the name is blank and the logo keeps its
                    // previous image.
                    binding.tvLocationRecommendation.text =
                        "We recommend ${data.recommendedServerPair?.first.orEmpty()} server for you"
                    // A new adapter is built for each emission from a copy of the list. A row tap
                    // applies that location's id as an explicit user choice, which turns automatic
                    // mode off.
                    val adapter = LocationAdapter(ArrayList(data.locations), data.currentServerId.orEmpty()) { selectedLocation: Location ->
                        LLog.D(LLog.GetLogCategory(), "from here 2")
                        setupViewModel.updateLocationData(selectedLocation.id, true)
                    }
                    binding.rvLocationsList.adapter = adapter
                }
            }
        }
    }

    /**
     * Holds only the views that the fragment's code reads or changes after inflation.
     */
    class Binding(
        val btnBack: Button,
        val btnNext: Button,
        val ivRecommendedLogo: ShapeableImageView,
        val rvLocationsList: RecyclerView,
        val tvAutomatic: AppCompatTextView,
        val tvLocationRecommendation: AppCompatTextView,
        val waitView: ConstraintLayout,
    )
}

/**
 * Applies a location choice (id null = automatic, the recommended region) when the user made one,
 * then publishes the step's data: the recommended region (the first current one), the current one
 * and the list.
 */
fun SetupViewModel.updateLocationData(id: String?, userChoice: Boolean) {
    // Set synchronously so the wait view appears before the background work starts.
    isLocationDataLoading.value = true
    PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
        // Cached once from preferences; later calls reuse it even if CURRENT_COUNTRY changes.
        if (recommendedLocation == null) recommendedLocation = GlobalSharedPreferences.getString("CURRENT_COUNTRY", "")
        if (userChoice) {
            // A null id means "automatic", so the server is then set from the recommended
            // location.
            automaticLocation = id == null
            LocationManager().setMainServerFromLocation(id ?: recommendedLocation)
        }
        val locations = LocationManager.getServerLocations()
        // The recommendation is the list entry whose id equals recommendedLocation. For example,
        // with recommendedLocation "x" and locations with ids x and y, the pair is (x's id, x's
        // flag). If no entry matches, the pair is null.
        locationDataState.value = SetupViewModel.LocationData(
            automaticLocation, locations.find { it.id == recommendedLocation }?.let { it.id to it.country_flag },
            GlobalSharedPreferences.getString("CURRENT_COUNTRY", ""), locations,
        )
        // postValue is used because this runs on an IO thread.
        isLocationDataLoading.postValue(false)
    }
}
