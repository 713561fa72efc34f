/*
 * Holds a NotifiedMetaAppsDao privately and declares no operations of its own.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.NotifiedMetaAppsDao

class NotifiedMetaAppsRepository(private val notifiedMetaAppsDao: NotifiedMetaAppsDao)
