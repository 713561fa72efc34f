/*
 * Opens the review request screen with the package names of earlier requests and of the current
 * selections.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State
import com.pelmerio.mdm.ui.screens.RequestAppReviewActivity

internal fun RequestAppReview(context: Context, appsAlreadyReqForReview: State<List<String>>, selections: State<Map<String, AppData>>){
    val reviewIntent = Intent(context, RequestAppReviewActivity::class.java)
    // Earlier requests come first, then the selection keys, and duplicates are kept: [a] plus {a,
    // b} gives [a, a, b].
    val packageNames = ArrayList(appsAlreadyReqForReview.value + selections.value.map { it.key })
    reviewIntent.putStringArrayListExtra("EXTRA_PACKAGE_NAMES", packageNames)
    context.startActivity(reviewIntent)
}
