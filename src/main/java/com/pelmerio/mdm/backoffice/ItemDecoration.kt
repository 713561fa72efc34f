/*
 * Sets a 5-pixel bottom offset under every RecyclerView item, after the base class has set its
 * offsets.
 */
package com.pelmerio.mdm.backoffice

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.bottom = 5
    }
}
