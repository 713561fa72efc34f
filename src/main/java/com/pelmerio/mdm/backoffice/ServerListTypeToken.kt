/*
 * Captures the generic type List<Server> so that Gson can deserialize lists of servers.
 */
package com.pelmerio.mdm.backoffice

import com.google.gson.reflect.TypeToken
import com.pelmerio.mdm.db.entities.Server

class ServerListTypeToken : TypeToken<List<Server>>()
