/*
 * Holds a ManagedActivitiesDao privately and declares no operations of its own.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.ManagedActivitiesDao

class ManagedActivitiesRepository(private val managedActivitiesDao: ManagedActivitiesDao)
