/*
 * Holds location fields from a response; callers can read only continentCode and countryCode,
 * because the other four are private.
 */
package com.pelmerio.mdm.network.entities

data class LocationResponse(private val city: String,
                            private val continent: String,
                            val continentCode: String,
                            private val country: String,
                            val countryCode: String,
                            private val status: String)
