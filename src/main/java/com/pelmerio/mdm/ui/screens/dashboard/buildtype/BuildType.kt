package com.pelmerio.mdm.ui.screens.dashboard.buildtype

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.db.entities.AppDetails

/** The build types of the sheet's spinner, in the order of R.array.channels_array. */
enum class BuildType(val spinnerPosition: Int) { DEV(2), BETA(1), RELEASE(0) }

private var chosenBuildType = BuildType.RELEASE

/** The build type picked on the sheet for this run. */
var PelmerioApp.buildType: BuildType
    get() = chosenBuildType
    set(value) { chosenBuildType = value }

/** AppDetails.build_type as a BuildType; anything else is RELEASE. */
val AppDetails.buildType: BuildType get() = BuildType.entries.find { it.name.equals(build_type, true) } ?: BuildType.RELEASE
