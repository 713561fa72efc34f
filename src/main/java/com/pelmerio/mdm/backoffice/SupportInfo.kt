package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.backoffice.objects.Provider
import com.pelmerio.mdm.db.AppDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves provider/support information based on the package name.
 *
 * Some packages have fixed support details; for the rest they are chosen by the configured main host.
 */
suspend fun supportInfo(packageName:String): Provider =
    when (packageName) {
        "com.pelmerio.mdm.jnet" -> Provider( "555-0101","support@provider-one.example","http://help.provider-one.example/faq")
        "com.pelmerio.mdm.bandh" -> Provider("15555550102","support@provider-two.example","http://provider-two.example")
        "com.pelmerio.mdm.geder" -> Provider("555-0103", "support@provider-three.example", "http://help.provider-three.example")
        "com.pelmerio.mdm.tandt" -> Provider("", "", "http://provider-four.example/#who")
        "com.pelmerio.mdm.meshimer" -> Provider("555-0105","support@provider-five.example","https://provider-five.example/mdmabout/about.html")
        else -> {
            // Config is read only for packages without fixed details, on the IO dispatcher.
            val data = withContext(Dispatchers.IO) {
                AppDatabaseHelper.getAppConfig()
            }
            // A null main_host falls through to the default provider. Hosts containing
            // "uk-and" get a different phone number, with the same email and help link.
            if (data.main_host?.contains("uk-and") == true) {
                    Provider("0440-555-0106","support@provider-six.example","https://provider-six.example/help-android")
            } else{
                    Provider("555-0107","support@provider-six.example", "https://provider-six.example/help-android")
            }
        }
}
