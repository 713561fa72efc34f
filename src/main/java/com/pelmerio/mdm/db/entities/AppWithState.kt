package com.pelmerio.mdm.db.entities

import androidx.room.Embedded

/**
 * Simple POJO (that's why it does not have an @Entity annotation).
 * POJO stands for "plain old java object" (read: plain old Kotlin object in our case)
 * @see App
 */
data class AppWithState
(
   @Embedded val app: App,
   val managedState: Boolean?,
   val wasRequested: Boolean
)
