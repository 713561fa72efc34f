package com.pelmerio.mdm.ui.screens.setup

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

// Scrolls as far down as the content allows.
suspend fun scrollToEndFromPermissionRow(scrollState: ScrollState){

    // scrollBy stops at maxValue, so this overshoot lands exactly at the bottom.
    val remainingScroll = Int.MAX_VALUE - scrollState.value

    scrollState.scrollBy(remainingScroll.toFloat())
}
