/*
 * Top-level suspend function that only delegates to NetworkManager.sendUniqueKeys and returns its
 * result.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.backoffice.workers.NetworkManager

suspend fun sendUniqueKeysForPolicy() = NetworkManager.sendUniqueKeys()
