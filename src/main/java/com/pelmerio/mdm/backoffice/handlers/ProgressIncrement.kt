/*
 * Advances an optional progress bar by one step; a null bar does nothing.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.widget.ProgressBar

class ProgressIncrement(private val bar: ProgressBar?) {
    suspend operator fun invoke()
    {
       bar?.incrementProgressBy(1)
    }
}
