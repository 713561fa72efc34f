/*
 * Holds an AppUpdatesDao but offers no operations of its own.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.AppUpdatesDao

class AppUpdatesRepository(private val appUpdatesDao: AppUpdatesDao)
