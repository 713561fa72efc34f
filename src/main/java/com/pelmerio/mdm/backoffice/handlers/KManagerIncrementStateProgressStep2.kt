/*
 * Advances the given progress bar by one; a null bar is skipped.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.widget.ProgressBar

@Suppress("NOTHING_TO_INLINE")
internal inline fun incrementStateProgressStep2(pb: ProgressBar?) {
    pb?.incrementProgressBy(1)
}
