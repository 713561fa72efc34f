package com.pelmerio.mdm.backoffice.enums

/** An app's state in the apps table (App.packageState): shown or hidden from the launcher. */
enum class AppStatus(val status: Boolean) { ENABLED(true), HIDDEN(false) }
