package com.pelmerio.mdm.ui.screens.setup

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

// Scrolls as far down as the content allows.
suspend fun scrollToEndFromCheckbox(scrollState: ScrollState){

    val remainingScroll = Int.MAX_VALUE - scrollState.value

    // The overshoot is clamped by scrollBy, leaving the view at maxValue.
    scrollState.scrollBy(remainingScroll.toFloat())
}
