/*
 * Picks a server region for the device and switches the stored server settings to it.
 * getRecommendedLocationId asks ip-api.com for the device's location and maps its continent and
 * country codes to one of the region names that getServerLocations lists. It then launches
 * setMainServerFromLocation on the application scope and returns without waiting for it.
 * setMainServerFromLocation reads that region's filtering and config addresses from the app
 * config, writes them through AppDatabaseHelper.updateServersToDB and records the region through
 * Helper. A CustomServer skips the app config and supplies its own hosts and ports.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.objects.CustomServer
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.Location
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.interfaces.ServiceLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent.inject
import java.util.Locale

class LocationManager {
  /**
   * Koin-injected instance of this same class; getRecommendedLocationId calls
   * setMainServerFromLocation on it rather than on this.
   */
  private val locationManager: LocationManager by inject(LocationManager::class.java)
  val helper: Helper by inject(Helper::class.java)

  /**
   * Always returns a region name, never null: a failed request, an exception or an unmatched
   * continent code leaves the default in place. It returns before the launched server update has
   * finished.
   */
  suspend fun getRecommendedLocationId(): String? {
    // Default kept when the lookup fails or the continent code matches no branch below.
    var recommendedLocationName = "United States"
    val service = NetworkApi("http://ip-api.com").getInstance()
      .build().create(ServiceLocation::class.java)
    try {
      var answerLocation = service.getCurrentLocationInfo()
      var response = answerLocation.raw()
      var responseLocation = answerLocation.body()
      if (response.isSuccessful) {

        when (responseLocation?.continentCode?.lowercase(Locale.getDefault())) {
          "as" -> {
            recommendedLocationName = "Israel"
          }
          "na", "sa" -> {
            // In the Americas, only country code ca picks Canada; for example, continent na with
            // country us keeps United States.
            if (responseLocation?.countryCode?.lowercase(Locale.getDefault()) == "ca") {
              recommendedLocationName = "Canada"
            }
          }
          "eu" -> {
            recommendedLocationName = "Europe"
          }
          "af" -> {
            // Africa shares the Europe server set.
            recommendedLocationName = "Europe"
          }
          "oc" -> {
            recommendedLocationName = "Australia"
          }
        }
      } else {
        LLog.E(LLog.GetLogCategory(), "Error: " + answerLocation.raw().code)
      }
    } catch (e: Exception) {
      LLog.E(LLog.GetLogCategory(), "Exception while getting location!")
    }

    // Runs on IO in the application scope, so the caller gets the name at once and the database
    // write happens later.
    PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
      locationManager.setMainServerFromLocation(recommendedLocationName)
    }
    return recommendedLocationName
  }

  /**
   * Takes Any? so that one entry point serves both a region name or its two-letter code and a
   * CustomServer. Null, other types and unknown strings change nothing.
   */
  internal suspend fun setMainServerFromLocation(
    recommendedLocationName: Any?
  ) {
    if (recommendedLocationName is String) {
      when (recommendedLocationName) {
        "United States",
        "US" -> {

          val urlFilt = AppDatabaseHelper.getAppConfig().additional_srv_path_us
          val portFilt = AppDatabaseHelper.getAppConfig().additional_port_path_us
          val urlConf = AppDatabaseHelper.getAppConfig().additional_cfg_path_us
          AppDatabaseHelper.updateServersToDB(urlFilt, portFilt, urlConf)
          helper.setCurrentServerCountry("United States")
        }
        "Canada",
        "CA" -> {
          val urlFilt = AppDatabaseHelper.getAppConfig().additional_srv_path_ca
          val portFilt = AppDatabaseHelper.getAppConfig().additional_port_path_ca
          val urlConf = AppDatabaseHelper.getAppConfig().additional_cfg_path_ca
          AppDatabaseHelper.updateServersToDB(urlFilt, portFilt, urlConf)
          helper.setCurrentServerCountry("Canada")
        }
        "Europe",
        "EU" -> {
          // The Europe region reads the _uk config fields.
          val urlFilt = AppDatabaseHelper.getAppConfig().additional_srv_path_uk
          val portFilt = AppDatabaseHelper.getAppConfig().additional_port_path_uk
          val urlConf = AppDatabaseHelper.getAppConfig().additional_cfg_path_uk
          AppDatabaseHelper.updateServersToDB(urlFilt, portFilt, urlConf)
          helper.setCurrentServerCountry("Europe")
        }
        "Israel",
        "IL" -> {
          val urlFilt = AppDatabaseHelper.getAppConfig().additional_srv_path_il
          val portFilt = AppDatabaseHelper.getAppConfig().additional_port_path_il
          val urlConf = AppDatabaseHelper.getAppConfig().additional_cfg_path_il
          AppDatabaseHelper.updateServersToDB(urlFilt, portFilt, urlConf)
          helper.setCurrentServerCountry("Israel")
        }
        "Australia",
        "AU" -> {
          val urlFilt = AppDatabaseHelper.getAppConfig().additional_srv_path_au
          val portFilt = AppDatabaseHelper.getAppConfig().additional_port_path_au
          val urlConf = AppDatabaseHelper.getAppConfig().additional_cfg_path_au
          AppDatabaseHelper.updateServersToDB(urlFilt, portFilt, urlConf)
          helper.setCurrentServerCountry("Australia")
        }
      }
    } else if (recommendedLocationName is CustomServer) {
      // A custom server brings its own config port, so this branch uses the four-argument
      // updateServersToDB call, unlike the region branches.
      val urlFilt = recommendedLocationName.filteringHost
      val portFilt = recommendedLocationName.filteringPort
      val urlConf = recommendedLocationName.configHost
      val urlPort = recommendedLocationName.configPort
      AppDatabaseHelper.updateServersToDB(urlFilt, portFilt, urlConf, urlPort)
      helper.setCurrentServerCountry("Custom")

    }
  }

  companion object {
    /**
     * Builds a new list on each call, in the fixed order United States, Canada, Europe, Israel,
     * Australia. Each name matches a String case in setMainServerFromLocation.
     */
    fun getServerLocations(): ArrayList<Location> {
      val countries: ArrayList<Location> = ArrayList()
      countries.add(Location(R.drawable.ic_flag_us_round, "United States"))
      countries.add(Location(R.drawable.ic_flag_ca_round, "Canada"))
      countries.add(Location(R.drawable.ic_flag_eu_round, "Europe"))
      countries.add(Location(R.drawable.ic_flag_il_round, "Israel"))
      countries.add(Location(R.drawable.ic_flag_au_round, "Australia"))
      return countries
    }
  }
}
