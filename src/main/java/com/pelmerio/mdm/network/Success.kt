/*
 * Wraps a successfully received value of any type, possibly null, as a NetResponse.
 */
package com.pelmerio.mdm.network

data class Success(val valueReceived: Any?) : NetResponse() {
}
