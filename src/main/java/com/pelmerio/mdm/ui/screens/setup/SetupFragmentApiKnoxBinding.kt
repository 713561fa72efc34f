/*
 * Holds the setup screen's root layout and the five child views the fragment uses after creation,
 * so each is looked up only once.
 */
package com.pelmerio.mdm.ui.screens.setup

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout

data class SetupFragmentApiKnoxBinding(
    val root: ConstraintLayout,
    val btnBack: Button,
    val btnNext: Button,
    val cbAdditionalApi: AppCompatCheckBox,
    val pbKnoxActivation: ProgressBar,
    val tvKnoxWait: TextView
)
